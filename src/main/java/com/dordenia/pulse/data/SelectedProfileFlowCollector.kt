/*
 * Emits the selected profile value from each preferences snapshot, or null if the key is unset,
 * and does not drop repeated values.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SelectedProfileFlowCollector(
    private val collector: FlowCollector<String?>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[storage.selectedProfileKey])
    }
}
