/*
 * Records in the app's settings storage that the quick settings tile has been added.
 */
package com.dordenia.pulse

internal class QuickSettingsTileRequest(
    private val activity: MainActivity,
) {
    suspend fun run() {
        activity.container.settingsStorage.persistQuickSettingsTileAdded(true)
    }
}
