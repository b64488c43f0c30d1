/*
 * Switches the RGB lights on through a controller built from the application context, and any
 * failure is swallowed by runCatching.
 */
package com.dordenia.pulse

import com.dordenia.pulse.data.RgbController

internal class PulseMasterToggleJob(
    private val activity: MainActivity,
) {
    suspend fun run() {
        runCatching {
            RgbController(activity.applicationContext).switchLightsOnForPick()
        }
    }
}
