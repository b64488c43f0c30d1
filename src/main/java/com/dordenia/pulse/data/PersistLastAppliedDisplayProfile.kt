package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun MutablePreferences.persistLastAppliedDisplayProfile(
    profileId: String?,
    storage: ProfileStorage,
) {
    // A null id removes the key rather than storing a placeholder, so later reads see it as
    // absent.
    if (profileId == null) {
        remove(storage.lastAppliedDisplayProfileKey)
    } else {
        set(storage.lastAppliedDisplayProfileKey, profileId)
    }
}
