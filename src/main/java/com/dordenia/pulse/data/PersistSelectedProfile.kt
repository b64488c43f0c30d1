package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun MutablePreferences.persistSelectedProfile(
    profileId: String?,
    storage: ProfileStorage,
) {
    // Null clears the stored selection; readers then see no selected profile.
    if (profileId == null) {
        remove(storage.selectedProfileKey)
    } else {
        set(storage.selectedProfileKey, profileId)
    }
}
