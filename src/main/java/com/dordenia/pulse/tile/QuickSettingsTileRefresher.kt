package com.dordenia.pulse.tile

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService

/** Asks the system to bind the tile so it redraws its face. */
object QuickSettingsTileRefresher {
    fun requestUpdate(context: Context) {
        // Best effort: a rejected request is swallowed and the tile redraws on its next bind.
        runCatching {
            TileService.requestListeningState(context, ComponentName(context, PerformanceTileService::class.java))
        }
    }
}
