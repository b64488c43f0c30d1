/*
 * Sets the service notification text to show whether the overlay is locked or can be dragged.
 */
package com.dordenia.pulse.appwatch

internal fun ForegroundAppMonitorService.showLockNotification(locked: Boolean) {
    updateNotification(
        if (locked) {
            "Overlay locked"
        } else {
            "Overlay unlocked — drag to reposition"
        },
    )
}
