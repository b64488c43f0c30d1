/*
 * Forwards the last applied display profile read from each preferences snapshot, one value per
 * upstream emission, and emits null when the key is unset.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastAppliedDisplayProfileFlowCollector(
    private val collector: FlowCollector<String?>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[storage.lastAppliedDisplayProfileKey])
    }
}
