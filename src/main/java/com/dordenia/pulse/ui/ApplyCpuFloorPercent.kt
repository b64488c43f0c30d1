/*
 * Applies a CPU floor percent to the current state's policies through cpuFloorController.
 */
package com.dordenia.pulse.ui

internal suspend fun TunerViewModel.applyCpuFloorPercent(percent: Int): Boolean =
    cpuFloorController.setFloor(state.value.policies, percent)
