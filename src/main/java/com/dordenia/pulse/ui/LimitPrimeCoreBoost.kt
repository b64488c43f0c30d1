/*
 * Caps the prime core through AutoTuneController by passing a one-entry frequency map.
 */
package com.dordenia.pulse.ui

import com.dordenia.pulse.data.AutoTuneController
import com.dordenia.pulse.model.CpuPolicyInfo

// Apply targetKHz to the prime core's policy.
internal suspend fun TunerViewModel.limitPrimeCoreBoost(
    policies: List<CpuPolicyInfo>, prime: CpuPolicyInfo, targetKHz: Int
) {
    // The whole policies list goes along, but the map has only prime.id as a key.
    AutoTuneController.applyFreqsToDevice(policies, mapOf(prime.id to targetKHz))
}
