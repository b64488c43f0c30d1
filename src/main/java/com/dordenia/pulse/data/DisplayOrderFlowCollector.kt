/*
 * Turns each Preferences snapshot into the display-order list: the raw entry, which is null when
 * never written, is decoded by ProfileStorageCodec.parseStringList before reaching downstream.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DisplayOrderFlowCollector(
    private val downstream: FlowCollector<List<String>>,
    private val storage: ProfileStorage
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(ProfileStorageCodec.parseStringList(value[storage.displayOrderKey]))
    }
}
