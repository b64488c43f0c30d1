package com.dordenia.pulse.overlay

/**
 * What the overlay shows on the auto-TDP readout row: the live CPU and GPU caps, the
 * target frame rate and the learning state. Null fields mean the value is not known.
 */
data class AutoTdpReadout(
    /** One entry per CPU cluster. */
    val cpuClusters: List<ClusterReadout>,
    val gpuCapPercent: Int? = null,
    val gpuMhz: Int? = null,
    val targetFps: Int = 0,
    val primeParked: Boolean = false,
    val learningPercent: Int = 0,
    val learned: Boolean = false,
    /** Optional note shown with the readout. */
    val note: String? = null,
    val biasLabel: String? = null,
)
