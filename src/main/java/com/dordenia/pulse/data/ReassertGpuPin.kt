/*
 * Writes the chosen GPU pin through the floor controller on the IO dispatcher, catching any thrown
 * error into the returned Result.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.model.CpuPolicyInfo
import com.dordenia.pulse.model.FloorPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PerformanceRepository.reassertGpuPin(
    gpuPin: FloorPlan.GpuPin,
    gpu: CpuPolicyInfo?,
): Result<Any?> = runCatching {
    withContext(Dispatchers.IO) {
        // Floor and LockToCap need a non-null gpu; a null one throws here and comes back as a
        // failed Result.
        when (gpuPin) {
            is FloorPlan.GpuPin.Floor -> gpuFloorController.setFloorLevel(gpu!!.policyPath, gpuPin.level)
            FloorPlan.GpuPin.LockToCap -> gpuFloorController.lockToCurrentCap(gpu!!.policyPath)
            FloorPlan.GpuPin.None -> Unit
        }
    }
}
