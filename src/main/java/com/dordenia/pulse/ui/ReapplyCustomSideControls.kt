package com.dordenia.pulse.ui

import com.dordenia.pulse.data.AutoTuneController
import com.dordenia.pulse.model.CpuPolicyInfo
import com.dordenia.pulse.model.CustomTuning

/**
 * Re-applies the side controls of a custom tuning: the GPU floor, the CPU frequency floor and the
 * Prime Core Boost cap.
 */
internal fun TunerViewModel.reapplyCustomSideControls(
    gpu: CpuPolicyInfo?,
    tuning: CustomTuning,
    cpu: List<CpuPolicyInfo>,
) {
    // GPU floor: re-lock to the live cap when the lock is held, else re-apply the saved percentage.
    if (gpu != null) {
        // A held lock takes precedence, so the saved percentage is ignored.
        if (tuning.gpuLocked) {
            gpuFloorController.lockToCurrentCap(gpu.policyPath)
        } else if (tuning.gpuFloorPercent > 0) {
            gpuFloorController.setFloorLevel(gpu.policyPath, gpuFloorLevelFor(gpu, tuning.gpuFloorPercent))
        }
    }

    // CPU frequency floor.
    if (tuning.cpuFloorPercent > 0) {
        // Zero leaves the floor untouched rather than clearing it.
        cpuFloorController.setFloor(cpu, tuning.cpuFloorPercent)
    }

    // Prime Core Boost cap: the highest non-GPU cluster is capped at the second-highest step of its
    // ladder (or the top step when there is only one). Skipped when a power target is enabled.
    if (tuning.primeCoreBoostLimited && !tuning.powerTargetEnabled) {
        // Prime is the non-GPU cluster with the highest selectable max; no clusters means no cap.
        cpu.filterNot { it.isGpu }.maxByOrNull { it.selectableMaxFreq }?.let { prime ->
            val ladder = prime.supportedFrequencies
            // For ladder [a, b, c] the cap is b; a one-step ladder uses its only step. An empty
            // ladder makes last() throw.
            val cap = ladder.getOrNull(ladder.size - 2) ?: ladder.last()
            AutoTuneController.applyFreqsToDevice(cpu, mapOf(prime.id to cap))
        }
    }
}
