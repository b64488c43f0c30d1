/*
 * Saves the chosen overlay preset through the service's settings storage.
 */
package com.dordenia.pulse.appwatch

import com.dordenia.pulse.model.OverlayPreset

internal suspend fun ForegroundAppMonitorService.persistOverlayPreset(preset: OverlayPreset) {
    container.settingsStorage.persistOverlayPreset(preset)
}
