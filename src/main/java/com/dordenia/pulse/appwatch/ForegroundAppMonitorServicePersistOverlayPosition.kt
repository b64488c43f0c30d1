/*
 * Saves the overlay's x and y position through the service's settings storage.
 */
package com.dordenia.pulse.appwatch

internal suspend fun ForegroundAppMonitorService.persistOverlayPosition(x: Int, y: Int) {
    container.settingsStorage.persistOverlayPosition(x, y)
}
