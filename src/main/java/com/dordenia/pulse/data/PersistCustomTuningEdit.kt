/*
 * Copies every field of a CustomTuning into its own preferences key within one edit, so the tuning
 * values are written together.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences
import com.dordenia.pulse.model.CustomTuning

internal class PersistCustomTuningEdit(
    private val storage: SettingsStorage,
    private val tuning: CustomTuning,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        preferences[storage.customPtEnabledKey] = tuning.powerTargetEnabled
        preferences[storage.customPtPercentKey] = tuning.powerTargetPercent
        preferences[storage.customPtCpuOnlyKey] = tuning.powerTargetCpuOnly
        preferences[storage.customGpuLockedKey] = tuning.gpuLocked
        preferences[storage.customGpuFloorKey] = tuning.gpuFloorPercent
        preferences[storage.customCpuFloorKey] = tuning.cpuFloorPercent
        preferences[storage.customPrimeBoostKey] = tuning.primeCoreBoostLimited
        // A null governor label removes the key instead of storing a value, so a later read finds
        // no label at all.
        if (tuning.governorLabel != null) preferences[storage.customGovernorLabelKey] = tuning.governorLabel
        else preferences.remove(storage.customGovernorLabelKey)
    }
}
