/*
 * Writes one package's auto-TDP caps into a JSON map from package name to a mode-to-cap map, kept
 * under one preferences key. It reads and merges inside the same edit, so entries for other
 * packages are kept.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

internal class PersistAutoTdpCapsEdit(
    private val storage: SettingsStorage,
    private val pkg: String,
    private val caps: Map<Int, Int>,
    private val scope: CoroutineScope,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        val stored: Map<String, Map<String, Int>>? =
            preferences[storage.autoTdpCapsKey]?.let {
                // JSON that fails to decode becomes null, so the stored value is rewritten with
                // only this package.
                runCatching {
                    storage.powerModelJson.decodeFromString(
                        MapSerializer(String.serializer(), MapSerializer(String.serializer(), Int.serializer())), it,
                    )
                }.getOrNull()
            }
        val current = stored.orEmpty().toMutableMap()
        // Mode keys become strings, so caps {2=15} are stored as {"2":15}, and this package's
        // earlier caps are replaced.
        current[pkg] = caps.mapKeys { (mode, _) -> mode.toString() }
        preferences[storage.autoTdpCapsKey] = storage.powerModelJson.encodeToString(
            MapSerializer(String.serializer(), MapSerializer(String.serializer(), Int.serializer())), current,
        )
    }
}
