package com.dordenia.pulse.model

/** Read-only snapshot of the side control lock states.
 *  GPU/CPU floors are 0 in the cleared state. */
data class SideControlState(
    val powerTargetEnabled: Boolean,
    val powerTargetPercent: Int,
    val powerTargetCpuOnly: Boolean,
    val gpuLocked: Boolean,
    val gpuFloorPercent: Int,
    val cpuFloorPercent: Int,
    val primeCoreBoostLimited: Boolean,
) {
    companion object {
        /**
         * Power target at 100 with every lock off and both floors at 0 is the state with no side
         * control applied.
         */
        val CLEARED = SideControlState(false, 100, false, false, 0, 0, false)
    }
}
