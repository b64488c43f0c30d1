/*
 * Maps each preferences snapshot to the set of top-level keys of the JSON map stored for Auto TDP
 * caps. A missing key or undecodable JSON yields an empty set rather than an exception.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsAutoTdpCapsCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val storage: SettingsStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val caps = value[storage.autoTdpCapsKey]?.let { raw ->
            runCatching {
                storage.powerModelJson.decodeFromString<Map<String, Map<String, Int>>>(raw).keys
            }.getOrNull()
        }.orEmpty()
        downstream.emit(caps)
    }
}
