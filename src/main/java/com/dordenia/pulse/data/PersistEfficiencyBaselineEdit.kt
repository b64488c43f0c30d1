/*
 * Stores efficiency baselines as one JSON-encoded map from string key to EfficiencyBaseline under
 * a single preferences key.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences
import com.dordenia.pulse.model.EfficiencyBaseline
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

// Upsert one baseline under its key, reading and writing the stored map inside
// the same edit so entries under other keys are kept.
internal class PersistEfficiencyBaselineEdit(
    private val storage: SettingsStorage,
    private val key: String,
    private val baseline: EfficiencyBaseline,
    private val scope: CoroutineScope,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        val stored: Map<String, EfficiencyBaseline>? =
            preferences[storage.efficiencyBaselinesKey]?.let {
                // If the stored JSON fails to decode, runCatching turns the failure into null. The
                // edit then starts from an empty map, and the rewrite drops the entries that could
                // not be decoded.
                runCatching {
                    storage.powerModelJson.decodeFromString(
                        MapSerializer(String.serializer(), EfficiencyBaseline.serializer()), it,
                    )
                }.getOrNull()
            }
        val current = stored.orEmpty().toMutableMap()
        // An existing baseline under the same key is overwritten, and a new key adds an entry.
        current[key] = baseline
        preferences[storage.efficiencyBaselinesKey] = storage.powerModelJson.encodeToString(
            MapSerializer(String.serializer(), EfficiencyBaseline.serializer()), current,
        )
    }
}
