/*
 * Builds an RGB controller from the application context and switches the lights on; runCatching
 * discards any exception.
 */
package com.dordenia.pulse

import com.dordenia.pulse.data.RgbController

internal class RgbModeSelectedJob(
    private val activity: MainActivity,
) {
    suspend fun run() {
        runCatching {
            RgbController(activity.applicationContext).switchLightsOnForPick()
        }
    }
}
