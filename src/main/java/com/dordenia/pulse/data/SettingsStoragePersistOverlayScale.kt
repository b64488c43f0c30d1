package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

import com.dordenia.pulse.model.OverlayScale

/** Stores the overlay scale percent, clamped to the allowed range, under [key]. */
internal fun MutablePreferences.persistOverlayScale(key: Preferences.Key<Int>, percent: Int) {
    set(key, OverlayScale.clamp(percent))
}
