/*
 * Decodes each Preferences snapshot's last-values entry with ProfileStorageCodec.parseIntMap and
 * forwards the Int-to-Int map downstream; an unset entry is passed to the codec as null.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StoredIntMapFlowCollector(
    private val downstream: FlowCollector<Map<Int, Int>>,
    private val storage: ProfileStorage
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(ProfileStorageCodec.parseIntMap(value[storage.lastValuesKey]))
    }
}
