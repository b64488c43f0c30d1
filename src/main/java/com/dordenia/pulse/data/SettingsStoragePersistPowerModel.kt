/*
 * Encodes a PowerModel as JSON with the storage's own Json instance and saves that string under
 * the power model key.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.persistPowerModel(storage: SettingsStorage, model: PowerModel) {
    val key = storage.powerModelKey
    set(key, storage.powerModelJson.encodeToString(PowerModel.serializer(), model))
}
