package com.dordenia.pulse.data

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dordenia.pulse.model.PerAppConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import androidx.datastore.preferences.preferencesDataStore

// A corrupted file is flagged and replaced with empty preferences.
private fun resetCorruptPerAppStore(ex: CorruptionException): Preferences {
    // The flag is raised before returning the empty preferences, so the reset stays visible after
    // the store is emptied.
    PulseStoreHealth.corrupted = true
    PulseLog.e("PulseStore", "pulse_per_app corrupted — resetting to defaults", ex)
    return emptyPreferences()
}

/**
 * The handler runs only when DataStore reports the file corrupt; every per-app setting in it is
 * then lost.
 */
internal val Context.perAppDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "pulse_per_app",
    corruptionHandler = ReplaceFileCorruptionHandler(::resetCorruptPerAppStore),
)

/**
 * Per-game configs and the per-app switches. Configs are one JSON array decoded leniently by
 * [PerAppConfigCodec]: an entry that no longer decodes is carried over unchanged on each save, and
 * text that is not an array is moved to a backup key before the first save replaces it.
 */
class PerAppConfigStorage(context: Context) {
    private val dataStore = context.applicationContext.perAppDataStore
    private val json = Json { ignoreUnknownKeys = true }

    val enabledKey = booleanPreferencesKey("per_app_enabled")
    val switchNoticesKey = booleanPreferencesKey("switch_notices")
    val configsKey = stringPreferencesKey("configs")
    val unreadableKey = stringPreferencesKey("configs_unreadable")

    /** The per-app profiles master switch. */
    val enabled: Flow<Boolean> = dataStore.data.map { it[enabledKey] ?: false }

    /** Whether a banner names the profile on each game switch. */
    val switchNotices: Flow<Boolean> = dataStore.data.map { it[switchNoticesKey] ?: false }

    val configs: Flow<List<PerAppConfig>> = dataStore.data.map { PerAppConfigCodec.decode(json, it[configsKey]).configs }

    suspend fun setEnabled(on: Boolean) {
        dataStore.edit { it[enabledKey] = on }
    }

    suspend fun setSwitchNotices(on: Boolean) {
        dataStore.edit { it[switchNoticesKey] = on }
    }

    /** Stores [config] in place of the package's earlier one. */
    suspend fun upsert(config: PerAppConfig) = rewrite(setOf(config.packageName)) { configs ->
        configs.filter { it.packageName != config.packageName } + config
    }

    suspend fun remove(packageName: String) = rewrite(setOf(packageName)) { configs ->
        configs.filter { it.packageName != packageName }
    }

    private suspend fun rewrite(packages: Set<String>, change: (List<PerAppConfig>) -> List<PerAppConfig>) {
        dataStore.edit { prefs ->
            val decoded = PerAppConfigCodec.decode(json, prefs[configsKey])
            decoded.unreadable?.let { prefs[unreadableKey] = it }
            prefs[configsKey] = PerAppConfigCodec.encode(json, change(decoded.configs), decoded.kept, packages)
        }
    }
}
