/*
 * Keeps knee memories as one JSON map from string key to KneeMemory under the auto-TDP knees key,
 * the same key that ForgetKneeMemoryEdit prunes by prefix.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences
import com.dordenia.pulse.model.KneeMemory
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

// Upsert one knee memory inside the preferences edit; other map keys are kept.
internal class PersistKneeMemoryEdit(
    private val storage: SettingsStorage,
    private val key: String,
    private val memory: KneeMemory,
    private val scope: CoroutineScope,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        val stored: Map<String, KneeMemory>? =
            preferences[storage.autoTdpKneesKey]?.let {
                // Undecodable JSON becomes null and is treated as an empty map.
                runCatching {
                    storage.powerModelJson.decodeFromString(
                        MapSerializer(String.serializer(), KneeMemory.serializer()), it,
                    )
                }.getOrNull()
            }
        val current = stored.orEmpty()
        // The value written back is whatever KneeMemory.put returns for the decoded map, key and
        // memory. It is not a direct map assignment as in the caps and baseline edits.
        preferences[storage.autoTdpKneesKey] = storage.powerModelJson.encodeToString(
            MapSerializer(String.serializer(), KneeMemory.serializer()),
            KneeMemory.put(current, key, memory),
        )
    }
}
