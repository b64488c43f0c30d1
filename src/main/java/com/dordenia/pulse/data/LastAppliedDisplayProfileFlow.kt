/*
 * Maps the preferences flow to the last applied display profile string. Each collect call passes a
 * new LastAppliedDisplayProfileFlowCollector to upstream.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastAppliedDisplayProfileFlow(
    private val flow: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(LastAppliedDisplayProfileFlowCollector(collector, storage))
    }
}
