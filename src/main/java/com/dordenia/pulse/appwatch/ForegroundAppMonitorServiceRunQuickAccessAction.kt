/*
 * Runs a quick access action by passing it to the service's applyQuickAccessAction.
 */
package com.dordenia.pulse.appwatch

import com.dordenia.pulse.overlay.QuickAccessAction

internal suspend fun ForegroundAppMonitorService.runQuickAccessAction(action: QuickAccessAction) {
    applyQuickAccessAction(action)
}
