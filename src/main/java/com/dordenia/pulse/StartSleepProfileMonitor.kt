/*
 * Suspends until the settings flow emits its first value, then starts the sleep profile monitor
 * only if sleepProfileEnabled is set.
 */
package com.dordenia.pulse

import com.dordenia.pulse.sleep.SleepProfileMonitorService
import kotlinx.coroutines.flow.first

internal suspend fun MainActivity.startSleepProfileMonitorIfEnabled() {
    if (container.settingsStorage.settings.first().sleepProfileEnabled) {
        SleepProfileMonitorService.start(this)
    }
}
