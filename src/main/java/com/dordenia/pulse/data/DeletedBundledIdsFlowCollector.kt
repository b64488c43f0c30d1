/*
 * Forwards each Preferences snapshot's set of deleted bundled profile ids to the wrapped
 * collector, sending an empty set when the key is absent.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DeletedBundledIdsFlowCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val storage: ProfileStorage
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[storage.deletedBundledProfileIdsKey] ?: emptySet())
    }
}
