package com.dordenia.pulse.data

/** One live reading of the device: clocks, loads, temperatures and the battery. */
data class TelemetrySnapshot(
    /** Current clock per CPU policy id, MHz. */
    val clusterMhz: Map<Int, Int> = emptyMap(),
    /** Whole-CPU load, percent. */
    val cpuLoadPercent: Int? = null,
    /** Load per core, percent, by core number. */
    val coreLoads: List<Int> = emptyList(),
    val gpuFreqMhz: Int? = null,
    val gpuLoadPercent: Int? = null,
    val cpuTempC: Int? = null,
    val gpuTempC: Int? = null,
    val batteryPercent: Int? = null,
    val batteryTempC: Int? = null,
    /** Battery power, mW: what flows out while discharging, in while charging. */
    val batteryPowerMw: Int? = null,
    val charging: Boolean = false,
) {
    /**
     * mW to W: 4500 gives 4.5.
     */
    val batteryDrawW: Float? get() = batteryPowerMw?.let { it / 1000f }
    /**
     * True whenever not charging.
     */
    val isDischarging: Boolean get() = !charging
}
