/*
 * Sets a GPU floor level by handing the policy's path to gpuFloorController.
 */
package com.dordenia.pulse.ui

import com.dordenia.pulse.model.CpuPolicyInfo

internal suspend fun TunerViewModel.applyGpuFloorLevel(gpu: CpuPolicyInfo, floorLevel: Int): Boolean =
    gpuFloorController.setFloorLevel(gpu.policyPath, floorLevel)
