/*
 * Watches tuner state and switches the view model's active tier to CUSTOM once a non-manual
 * display profile has been applied.
 */
package com.dordenia.pulse.ui

import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.model.ProfileStateResolver
import com.dordenia.pulse.model.TunerState

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveTierCollector(private val model: TunerViewModel) : FlowCollector<TunerState> {
    override suspend fun emit(value: TunerState) {
        // A null id or the manual id leaves the tier untouched.
        if (value.lastAppliedDisplayProfileId != null &&
            value.lastAppliedDisplayProfileId != ProfileStateResolver.MANUAL_ID &&
            model._activeTier.value != PowerTier.CUSTOM
        ) {
            model._activeTier.value = PowerTier.CUSTOM
        }
    }
}
