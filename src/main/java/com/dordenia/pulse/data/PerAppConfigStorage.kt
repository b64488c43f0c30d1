package com.dordenia.pulse.data

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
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
