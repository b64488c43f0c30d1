/*
 * Asks the system to add the performance tile to quick settings and reports one outcome through a
 * callback. request checks the API level, requestApi33 sends the tile's component, label and icon
 * to StatusBarManager, and the system's integer result is mapped to a QuickSettingsTileAddResult.
 */
package com.dordenia.pulse.tile

import android.app.Activity
import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.os.Build
import com.dordenia.pulse.R

object QuickSettingsTilePrompt {
    /**
     * StatusBarManager.requestAddTileService exists only from API 33 on.
     */
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    fun request(
        activity: Activity,
        onResult: (QuickSettingsTileAddResult) -> Unit,
    ) {
        if (!isSupported()) {
            onResult(QuickSettingsTileAddResult.UNAVAILABLE)
            return
        }
        requestApi33(activity, onResult)
    }

    private fun requestApi33(
        activity: Activity,
        onResult: (QuickSettingsTileAddResult) -> Unit,
    ) {
        // A missing manager is reported as UNAVAILABLE, the same as an old API level.
        val statusBarManager =
            activity.getSystemService(StatusBarManager::class.java)
                ?: run {
                    onResult(QuickSettingsTileAddResult.UNAVAILABLE)
                    return
                }

        // The activity's main executor runs the result callback, so onResult is invoked on the
        // main thread.
        statusBarManager.requestAddTileService(
            ComponentName(activity, PerformanceTileService::class.java),
            activity.getString(R.string.tile_label),
            Icon.createWithResource(activity, R.drawable.ic_tile_pulse),
            activity.mainExecutor,
        ) { result ->
            onResult(result.toTileAddResult())
        }
    }

    /**
     * Any code besides these three becomes ERROR.
     */
    private fun Int.toTileAddResult(): QuickSettingsTileAddResult =
        when (this) {
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> QuickSettingsTileAddResult.ADDED
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> QuickSettingsTileAddResult.ALREADY_ADDED
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> QuickSettingsTileAddResult.NOT_ADDED
            else -> QuickSettingsTileAddResult.ERROR
        }
}
