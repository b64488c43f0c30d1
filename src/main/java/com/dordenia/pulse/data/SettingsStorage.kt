package com.dordenia.pulse.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

// DataStore preferences for persisted app settings.
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "android_tuner_settings",
    corruptionHandler = ReplaceFileCorruptionHandler { cex ->
        // Flag the corruption, log it and start over with empty preferences.
        PulseStoreHealth.corrupted = true
        // The health flag is set before logging, so it is raised even if logging throws.
        PulseLog.e(
            "PulseStore",
            "android_tuner_settings corrupted — resetting to defaults",
            cex,
        )
        // Returning empty preferences replaces the corrupted file, so every stored setting falls
        // back to its reader's default.
        emptyPreferences()
    },
)
