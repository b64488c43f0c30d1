package com.dordenia.pulse.model

/**
 * Declarative per-device configuration. Domain logic reads these fields instead of branching on the device model.
 */
data class DeviceProfile(
    val name: String,

    // POLICY TOKENS
    val fanReleaseMode: Int,
    val primeIsVendorFloored: Boolean,
    /** Whether the power tuner applies the ODIN power tuning on this device. */
    val appliesOdinPowerTuning: Boolean,
    /** HOW the FPS cap is rendered. */
    val capMechanism: CapMechanism,
    val panelRates: List<Int>,                       // allowed refresh rates

    // COMPOSITIONAL FLAGS (generic mechanisms driven by data, not model names).
    val controllerRails: Set<ControllerRail> = emptySet(),
    val a13ShellFpsOverride: Boolean = false,

    // PIPELINE FLAGS
    val autoTdpWritesCpuMax: Boolean = true,

    // UNPACED CAPS -- fps caps this device's pacer can't render.
    val unpacedCaps: Set<Int> = emptySet(),

    // Whether the power tuner legitimately holds the session governor on this device.
    val holdsSessionGovernor: Boolean = false,
)
