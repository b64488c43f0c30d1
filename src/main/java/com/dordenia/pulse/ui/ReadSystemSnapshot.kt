package com.dordenia.pulse.ui

import com.dordenia.pulse.data.FanController

/** Re-read the live system-control values. */
internal suspend fun TunerViewModel.readSystemSnapshot(): SystemControlsSnapshot {
    // Each value is read afresh from its controller; a failed read yields null for that field,
    // while the rest of the snapshot is still filled.
    val mode = fanController.readMode()
    val spec = displayController.readNative()
    // The governor is read from the first non-GPU policy.
    val governor = state.value.policies.firstOrNull { !it.isGpu }
        ?.let { governorController.readGovernor(it) }
    val peak = refreshRateController.readPeak()
    val hasCustomFan = FanController.customFanAvailable()
    return SystemControlsSnapshot(mode, spec, governor, peak, hasCustomFan)
}
