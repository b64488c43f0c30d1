/*
 * Stores the profile screen's state in one Preferences DataStore file and exposes each stored
 * value as a Flow. Each read flow wraps the shared dataStore.data and passes every Preferences
 * emission, with this storage for its keys, to a collector for that value. state joins several of
 * these flows into one StorageState stream, and snapshot takes its first value. Each write is a
 * suspend edit; lists and maps are saved as JSON through ProfileStorageCodec.
 */
package com.dordenia.pulse.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dordenia.pulse.model.PerformanceProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

// DataStore preferences for the saved setups and the values last applied.
private val Context.profileDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "pulse_profiles",
    corruptionHandler = ReplaceFileCorruptionHandler { cex ->
        PulseStoreHealth.corrupted = true
        // A file that cannot be parsed is replaced by empty preferences instead of failing every
        // read, so each value falls back to empty or null. The corrupted flag records that this
        // reset happened.
        PulseLog.e("PulseStore", "pulse_profiles corrupted — resetting to defaults", cex)
        emptyPreferences()
    },
)

/**
 * The saved setups store: the user's and the edited bundled setups, their display order, the
 * deleted bundled ids, the selected setup, the values last applied and the sleep-restore values.
 * Int maps and lists are stored as JSON through [ProfileStorageCodec].
 */
class ProfileStorage(context: Context) {
    // The application context keeps the store from holding an activity, and the top-level delegate
    // gives one DataStore per process for this file name.
    private val dataStore = context.applicationContext.profileDataStore

    // These keys are public so the flows and persist helpers outside the class can use them. The
    // key names are what the saved file holds, so renaming one loses its stored value.
    val profilesKey = stringPreferencesKey("profiles")
    val customValuesKey = stringPreferencesKey("custom_values")
    val lastValuesKey = stringPreferencesKey("last_values")
    val displayOrderKey = stringPreferencesKey("display_order")
    // This value is kept as a native string set, so it needs no codec.
    val deletedBundledProfileIdsKey = stringSetPreferencesKey("deleted_bundled_profile_ids")
    val selectedProfileKey = stringPreferencesKey("selected_profile")
    val lastAppliedDisplayProfileKey = stringPreferencesKey("last_applied_display_profile")
    val sleepRestoreDisplayProfileKey = stringPreferencesKey("sleep_restore_display_profile")
    val sleepRestoreValuesKey = stringPreferencesKey("sleep_restore_values")

    // Each flow is cold: every collector starts its own collection of dataStore.data and sees each
    // later edit.
    val profiles: Flow<List<PerformanceProfile>> = ProfilesFlow(dataStore.data, this)
    val customValues: Flow<Map<Int, Int>> = CustomValuesFlow(dataStore.data, this)
    val lastValues: Flow<Map<Int, Int>> = StoredIntMapFlow(dataStore.data, this)
    val displayOrder: Flow<List<String>> = DisplayOrderFlow(dataStore.data, this)
    val deletedBundledProfileIds: Flow<Set<String>> = DeletedBundledIdsFlow(dataStore.data, this)
    val selectedProfileId: Flow<String?> = SelectedProfileFlow(dataStore.data, this)
    val lastAppliedDisplayProfileId: Flow<String?> = LastAppliedDisplayProfileFlow(dataStore.data, this)
    val sleepRestoreDisplayProfile: Flow<String?> = SleepRestoreFlow(dataStore.data, this)
    val sleepRestoreValues: Flow<Map<Int, Int>> = SleepRestoreValuesFlow(dataStore.data, this)

    /** Everything stored, as one snapshot per change. */
    internal val state: Flow<StorageState> = completeStorageState(
        storageState(profiles, deletedBundledProfileIds, displayOrder, lastValues),
        selectedProfileId,
        lastAppliedDisplayProfileId,
    )

    suspend fun saveProfiles(profiles: List<PerformanceProfile>) {
        // This replaces the whole stored list; there is no update for a single profile.
        dataStore.edit { it[profilesKey] = ProfileStorageCodec.encodeProfiles(profiles) }
    }

    suspend fun saveDisplayOrder(ids: List<String>) {
        dataStore.edit { it[displayOrderKey] = ProfileStorageCodec.encodeStringList(ids) }
    }

    suspend fun saveDeletedBundledProfileIds(ids: Set<String>) {
        dataStore.edit { it[deletedBundledProfileIdsKey] = ids }
    }

    suspend fun saveCustomValues(values: Map<Int, Int>) {
        dataStore.edit { it[customValuesKey] = ProfileStorageCodec.encodeIntMap(values) }
    }

    suspend fun saveSelectedProfile(profileId: String?) {
        dataStore.edit { it.persistSelectedProfile(profileId, this) }
    }

    /** The values just applied and the setup they were shown as, in one edit. */
    suspend fun saveLastApplied(values: Map<Int, Int>, displayProfileId: String?) {
        // Both keys change in one DataStore transaction, so no reader sees the new values paired
        // with the old display id.
        dataStore.edit {
            it[lastValuesKey] = ProfileStorageCodec.encodeIntMap(values)
            it.persistLastAppliedDisplayProfile(displayProfileId, this)
        }
    }

    /** What to restore on wake; null values clear it. */
    suspend fun saveSleepRestore(values: Map<Int, Int>?, displayProfileId: String?) {
        dataStore.edit {
            // A null argument removes its key, and each key is handled on its own; for example,
            // values with a null id stores the values and clears the id.
            if (values == null) it.remove(sleepRestoreValuesKey) else it[sleepRestoreValuesKey] = ProfileStorageCodec.encodeIntMap(values)
            if (displayProfileId == null) it.remove(sleepRestoreDisplayProfileKey) else it[sleepRestoreDisplayProfileKey] = displayProfileId
        }
    }

    // This suspends until state emits once, and the returned object does not follow later edits.
    internal suspend fun snapshot(): StorageState = state.first()
}

/**
 * This flow sends dataStore.data into ProfilesFlowCollector, which gets this storage to reach its
 * key. The wrappers below follow the same shape.
 */
private class ProfilesFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage
) : Flow<List<PerformanceProfile>> {
    override suspend fun collect(collector: FlowCollector<List<PerformanceProfile>>) {
        upstream.collect(ProfilesFlowCollector(collector, storage))
    }
}

private class DeletedBundledIdsFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(DeletedBundledIdsFlowCollector(collector, storage))
    }
}

private class DisplayOrderFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(DisplayOrderFlowCollector(collector, storage))
    }
}

/**
 * A null id removes the key instead of storing a value, so the selection reads back as absent.
 */
private suspend fun MutablePreferences.persistSelectedProfile(
    profileId: String?,
    storage: ProfileStorage,
) {
    if (profileId == null) {
        remove(storage.selectedProfileKey)
    } else {
        set(storage.selectedProfileKey, profileId)
    }
}

private suspend fun MutablePreferences.persistLastAppliedDisplayProfile(
    profileId: String?,
    storage: ProfileStorage,
) {
    if (profileId == null) {
        remove(storage.lastAppliedDisplayProfileKey)
    } else {
        set(storage.lastAppliedDisplayProfileKey, profileId)
    }
}
