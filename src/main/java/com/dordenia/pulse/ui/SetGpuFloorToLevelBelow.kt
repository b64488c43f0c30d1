package com.dordenia.pulse.ui

import com.dordenia.pulse.model.CpuPolicyInfo
import kotlin.ranges.coerceAtLeast

/** Set the GPU floor to level n - 1, clamped to level 0. Used to release the GPU lock. */
internal suspend fun TunerViewModel.setGpuFloorToLevelBelow(gpu: CpuPolicyInfo, n: Int): Boolean =
    gpuFloorController.setFloorLevel(gpu.policyPath, (n - 1).coerceAtLeast(0))
