package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emite as chaves do mapa de limites do Auto TDP gravado em JSON. */
class SettingsAutoTdpCapsFlow(
    private val preferencesFlow: Flow<Preferences>,
    private val storage: SettingsStorage,
) : Flow<Set<String>> {
    /**
     * Each collect starts its own collection of preferencesFlow.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        preferencesFlow.collect(SettingsAutoTdpCapsCollector(collector, storage))
    }
}
