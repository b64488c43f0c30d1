package com.dordenia.pulse.ui

import com.dordenia.pulse.model.CpuPolicyInfo

/** Pin the GPU floor to the current cap, returning the pinned level (or null if unreadable). */
internal suspend fun TunerViewModel.lockGpuToCurrentCap(gpu: CpuPolicyInfo): Int? =
    gpuFloorController.lockToCurrentCap(gpu.policyPath)
