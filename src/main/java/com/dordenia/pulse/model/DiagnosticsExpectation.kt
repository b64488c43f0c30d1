package com.dordenia.pulse.model

/**
 * Device-capability gate: is this rule expected to not apply to this device, read
 * from the [DiagDeviceContext].
 */
object DiagnosticsExpectation {

    /**
     * Unknown rule names are never silenced, so a new rule applies on every device until it is
     * listed here.
     */
    fun isSilenced(rule: String, ctx: DiagDeviceContext): Boolean = when (rule) {
        // A device that cannot enter custom fan mode cannot exhibit a user oscillation.
        "fan-oscillation" -> !ctx.customFanCapable
        // An opt-in feature that is not enabled cannot wedge.
        "combo-wedge" -> !ctx.comboEnabled
        // Screen-2 refresh only applies to dual-panel devices.
        "refresh-screen2" -> !ctx.dualPanel
        else -> false
    }
}
