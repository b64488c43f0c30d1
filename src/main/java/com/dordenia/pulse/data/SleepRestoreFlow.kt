package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The preferences flow mapped to the sleep-restore display profile value, collected through
 * [SleepRestoreMapCollector].
 */
class SleepRestoreFlow(
    private val source: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<String?> {
    /**
     * Each collect builds a fresh map collector, so every collection subscribes to the source
     * independently.
     */
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect(SleepRestoreMapCollector(collector, storage))
}
