/*
 * Saves one manual RGB color and brightness for the sticks chosen by the stick value.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.MutablePreferences

import com.dordenia.pulse.model.RgbStick

internal fun MutablePreferences.persistRgbManualStick(
    stick: RgbStick,
    storage: SettingsStorage,
    color: Int,
    brightness: Float,
) {
    // Any value but RIGHT writes the left keys and any value but LEFT writes the right keys, so
    // other values write both.
    if (stick != RgbStick.RIGHT) {
        set(storage.rgbManualLeftColorKey, color)
        set(storage.rgbManualLeftBrightnessKey, brightness)
    }
    if (stick != RgbStick.LEFT) {
        set(storage.rgbManualRightColorKey, color)
        set(storage.rgbManualRightBrightnessKey, brightness)
    }
}
