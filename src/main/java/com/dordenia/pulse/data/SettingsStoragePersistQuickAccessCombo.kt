/*
 * Saves the quick access combo, or removes its key when the combo is null, empty or only
 * whitespace.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.persistQuickAccessCombo(combo: String?, storage: SettingsStorage) {
    if (combo.isNullOrBlank()) {
        remove(storage.quickAccessComboKey)
    } else {
        set(storage.quickAccessComboKey, combo)
    }
}
