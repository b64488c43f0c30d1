package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class DisplayOrderFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage
) : Flow<List<String>> {
    /**
     * Each collect re-subscribes upstream and maps every snapshot to the stored display order.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(DisplayOrderFlowCollector(collector, storage))
    }
}
