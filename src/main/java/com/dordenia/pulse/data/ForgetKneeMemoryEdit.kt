package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences
import com.dordenia.pulse.model.KneeMemory
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlin.jvm.internal.Ref

// Drops every knee memory whose key starts with keyPrefix. It runs inside the
// preferences edit, so it transforms whatever map is persisted at mutation time.
// The number of removed entries is reported through `dropped`.
internal class ForgetKneeMemoryEdit(
    private val storage: SettingsStorage,
    private val dropped: Ref.IntRef,
    private val scope: CoroutineScope,
    private val keyPrefix: String,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        // Nothing stored means nothing to drop, so the key is left absent and dropped keeps its
        // prior value.
        val raw = preferences[storage.autoTdpKneesKey] ?: return
        // An unreadable map is left untouched rather than rewritten as empty, and dropped is not
        // updated.
        val current = runCatching {
            storage.powerModelJson.decodeFromString(
                MapSerializer(String.serializer(), KneeMemory.serializer()), raw,
            )
        }.getOrNull() ?: return
        val kept = current.filterKeys { !it.startsWith(keyPrefix) }
        // Counts removals, e.g. 5 stored entries with 2 matching the prefix gives 3 kept and 2
        // dropped.
        dropped.element = current.size - kept.size
        preferences[storage.autoTdpKneesKey] = storage.powerModelJson.encodeToString(
            MapSerializer(String.serializer(), KneeMemory.serializer()), kept,
        )
    }
}
