/*
 * Saves the sleep profile id, or removes its key when the id is null; blank ids are still stored.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.persistSleepProfileId(profileId: String?, storage: SettingsStorage) {
    if (profileId == null) {
        remove(storage.sleepProfileIdKey)
    } else {
        set(storage.sleepProfileIdKey, profileId)
    }
}
