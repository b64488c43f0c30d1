/*
 * Exposes the selected profile as a Flow of nullable strings. Each collect call passes a new
 * SelectedProfileFlowCollector to the preferences flow.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedProfileFlow(
    private val flow: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(SelectedProfileFlowCollector(collector, storage))
    }
}
