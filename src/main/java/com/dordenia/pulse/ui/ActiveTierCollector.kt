package com.dordenia.pulse.ui

import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.model.TunerState

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveTierCollector(private val model: TunerViewModel) : FlowCollector<TunerState> {
    override suspend fun emit(snap: TunerState) {
        // A state that last applied a real profile, neither none nor the manual marker, switches
        // the active tier to CUSTOM once, with no repeated writes.
        if (snap.lastAppliedDisplayProfileId != null &&
            snap.lastAppliedDisplayProfileId != "virtual_manual" &&
            model._activeTier.value != PowerTier.CUSTOM
        ) {
            model._activeTier.value = PowerTier.CUSTOM
        }
    }
}
