/*
 * Saves or clears the managed fan mode preference: a null mode removes the key, and any other
 * value is stored as given.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PersistManagedFanModeEdit(
    private val mode: Int?,
    private val storage: SettingsStorage,
) {
    suspend fun invoke(preferences: MutablePreferences) {
        if (mode == null) {
            preferences.remove(storage.managedFanModeKey)
        } else {
            preferences[storage.managedFanModeKey] = mode
        }
    }
}
