package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class DeletedBundledIdsFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage
) : Flow<Set<String>> {
    /**
     * Cold flow: each collector gets its own upstream subscription mapped to deleted bundled ids.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(DeletedBundledIdsFlowCollector(collector, storage))
    }
}
