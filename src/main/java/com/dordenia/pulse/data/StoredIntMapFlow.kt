/*
 * Adapts the preferences flow to a Flow of integer maps. Each collect call passes upstream a
 * StoredIntMapFlowCollector built from the downstream collector and the storage.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StoredIntMapFlow(
    private val flow: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<Map<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<Int, Int>>) {
        flow.collect(StoredIntMapFlowCollector(collector, storage))
    }
}
