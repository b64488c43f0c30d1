/*
 * Starts ForegroundAppMonitorService only when the config list is non-empty and usage access is
 * granted; because && short-circuits, an empty list skips the access check.
 */
package com.dordenia.pulse

import com.dordenia.pulse.appwatch.ForegroundAppMonitorService
import com.dordenia.pulse.model.PerAppConfig

internal fun MainActivity.startForegroundAppMonitorIfNeeded(
    perAppConfigs: List<PerAppConfig>,
) {
    val hasConfigs = perAppConfigs.isNotEmpty()
    if (hasConfigs && ForegroundAppMonitorService.hasUsageAccess(this)) {
        ForegroundAppMonitorService.start(this)
    }
}
