/*
 * Decodes the sleep restore entry of each preferences snapshot into an integer map and emits it
 * downstream.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SleepRestoreValuesFlowCollector(
    private val collector: FlowCollector<Map<Int, Int>>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields null, which goes to parseIntMap as it is.
        collector.emit(ProfileStorageCodec.parseIntMap(value[storage.sleepRestoreValuesKey]))
    }
}
