package com.dordenia.pulse.model

/** The side controls saved with the Custom tier, restored when Custom is applied again. */
data class CustomTuning(
    val powerTargetEnabled: Boolean = false,
    val powerTargetPercent: Int = 100,
    val powerTargetCpuOnly: Boolean = false,
    val gpuLocked: Boolean = false,
    val gpuFloorPercent: Int = 0,
    val cpuFloorPercent: Int = 0,
    val primeCoreBoostLimited: Boolean = false,
    val governorLabel: String? = null,
)
