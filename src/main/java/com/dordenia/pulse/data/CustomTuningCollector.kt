/*
 * Turns each preferences snapshot into a CustomTuning built from the custom_* keys and passes it
 * straight to the downstream collector. It emits once per snapshot and does not filter out
 * repeats.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences

import com.dordenia.pulse.model.CustomTuning

import kotlinx.coroutines.flow.FlowCollector

class CustomTuningCollector(
    private val downstream: FlowCollector<CustomTuning>,
    private val storage: SettingsStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key takes a fixed fallback: false for the flags, 100 for the power target
        // percent, 0 for both floors and null for the governor label.
        val tuning = CustomTuning(
            powerTargetEnabled = value[storage.customPtEnabledKey] ?: false,
            powerTargetPercent = value[storage.customPtPercentKey] ?: 100,
            powerTargetCpuOnly = value[storage.customPtCpuOnlyKey] ?: false,
            gpuLocked = value[storage.customGpuLockedKey] ?: false,
            gpuFloorPercent = value[storage.customGpuFloorKey] ?: 0,
            cpuFloorPercent = value[storage.customCpuFloorKey] ?: 0,
            primeCoreBoostLimited = value[storage.customPrimeBoostKey] ?: false,
            governorLabel = value[storage.customGovernorLabelKey],
        )
        downstream.emit(tuning)
    }
}
