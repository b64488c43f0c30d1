/*
 * Turns every preferences snapshot into one integer map for the downstream collector.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CustomValuesFlowCollector(
    private val collector: FlowCollector<Map<Int, Int>>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the custom values key is absent, the lookup yields null, and that null is passed to
        // ProfileStorageCodec.parseIntMap unchanged.
        collector.emit(ProfileStorageCodec.parseIntMap(value[storage.customValuesKey]))
    }
}
