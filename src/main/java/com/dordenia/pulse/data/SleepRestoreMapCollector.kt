package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * The `map` step of [SleepRestoreFlow]: reads the sleep-restore display profile key off each
 * preferences snapshot and passes the value downstream.
 */
class SleepRestoreMapCollector(
    private val downstream: FlowCollector<String?>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits null rather than skipping, so collectors see every snapshot,
        // including ones without the profile.
        downstream.emit(value[storage.sleepRestoreDisplayProfileKey])
    }
}
