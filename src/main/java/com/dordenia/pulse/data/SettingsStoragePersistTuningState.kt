package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences

/** Writes all tuning state values into the preferences. */
internal fun MutablePreferences.persistTuningState(
    storage: SettingsStorage,
    powerTargetEnabled: Boolean,
    powerTargetPercent: Int,
    powerTargetCpuOnly: Boolean,
    gpuLocked: Boolean,
    gpuFloorPercent: Int,
    cpuFloorPercent: Int,
    activeTierLabel: String,
    primeCoreBoostLimited: Boolean,
) {
    set(storage.powerTargetEnabledKey, powerTargetEnabled)
    set(storage.powerTargetPercentKey, powerTargetPercent)
    set(storage.powerTargetCpuOnlyKey, powerTargetCpuOnly)
    set(storage.gpuLockedKey, gpuLocked)
    set(storage.gpuFloorPercentKey, gpuFloorPercent)
    set(storage.cpuFloorPercentKey, cpuFloorPercent)
    set(storage.activeTierKey, activeTierLabel)
    set(storage.primeCoreBoostKey, primeCoreBoostLimited)
}
