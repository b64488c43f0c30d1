package com.dordenia.pulse.data

import com.dordenia.pulse.model.CpuPolicyInfo
import com.dordenia.pulse.model.FloorPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks that the GPU pin took effect and re-applies the CPU floor when it is still owed,
 * logging a one-line summary of what was done.
 */
internal suspend fun PerformanceRepository.settleFloorPins(
    policies: List<CpuPolicyInfo>,
    applied: Map<Int, Int>,
    gpuPin: FloorPlan.GpuPin,
    source: String,
    hold: FloorPlan.Apply.Hold,
    isReset: Boolean,
): Result<Unit> = runCatching {
    withContext(Dispatchers.IO) {
        val parts = mutableListOf<String>()
        val gpu = policies.firstOrNull { it.isGpu }
        // The GPU check runs only when a GPU policy exists, a GPU value was applied, and some pin
        // was requested.
        if (gpu != null && applied.containsKey(gpu.id) && gpuPin != FloorPlan.GpuPin.None) {
            // Converts the applied GPU frequency into a level, which expectedMinLevel uses as the
            // cap.
            val capLevel = applied[gpu.id]?.let { FloorPlan.levelForFreq(gpu, it) }
            val want = FloorPlan.expectedMinLevel(gpuPin, gpu, capLevel)
            val got = gpuFloorController.readMinLevel(gpu.policyPath)
            // Unknown values on either side are not treated as a failure.
            val ok = want == null || got == null || got == want
            // Anything other than Floor here is LockToCap, because None was excluded above.
            val kind = if (gpuPin is FloorPlan.GpuPin.Floor) "floor" else "lock"
            parts += "gpu=$kind want=${want ?: "?"} got=${got ?: "?"} ok=$ok"
            if (!ok) {
                PulseLog.e("PulseFloor", "GPU floor pin did not stick ($source): want=$want got=$got")
            }
        }
        // The CPU floor is re-applied independently of the GPU outcome, and the GPU result never
        // blocks it.
        if (FloorPlan.cpuFloorOwed(hold.held, isReset, hold.afterReboot)) {
            cpuFloorController.setFloor(policies, hold.held.cpuFloorPercent)
            parts += "cpuFloor=${hold.held.cpuFloorPercent}%"
        }
        // Nothing is logged when neither the GPU check nor the CPU floor produced any parts.
        if (parts.isNotEmpty()) {
            PulseLog.i("PulseFloor", "pin ($source) ${parts.joinToString(" ")}")
        }
    }
}
