/*
 * Exposes custom values as a Flow of integer maps. Each collect call passes a new
 * CustomValuesFlowCollector to the upstream preferences flow.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomValuesFlow(
    private val flow: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<Map<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<Int, Int>>) {
        flow.collect(CustomValuesFlowCollector(collector, storage))
    }
}
