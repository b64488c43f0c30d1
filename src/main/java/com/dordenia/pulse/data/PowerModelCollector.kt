/*
 * Decodes the JSON text under the storage's power model key into a PowerModel for each preferences
 * snapshot and forwards it. It emits null when that key is absent.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class PowerModelCollector(
    private val downstream: FlowCollector<PowerModel?>,
    private val storage: SettingsStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val json = value[storage.powerModelKey]
        // Unparseable stored JSON is treated as "no model".
        val model = json?.let {
            runCatching {
                // Decoding uses the storage's shared Json, which skips fields the serializer does
                // not declare, so extra stored fields do not by themselves make the result null.
                storage.powerModelJson.decodeFromString(PowerModel.serializer(), it)
            }.getOrNull()
        }
        downstream.emit(model)
    }
}
