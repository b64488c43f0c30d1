package com.dordenia.pulse.tile

import android.app.PendingIntent
import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast
import com.dordenia.pulse.AppContainer
import com.dordenia.pulse.MainActivity
import com.dordenia.pulse.TileControlActivity
import com.dordenia.pulse.appwatch.ForegroundAppMonitorService
import com.dordenia.pulse.data.BackgroundErrors
import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.TilePlan
import com.dordenia.pulse.root.RootSupport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Quick Settings tile: its face shows the mode in force as [TilePlan.face] gives it; a tap
 * opens the panel, cycles the modes or opens the app, as the stored tap behaviour and
 * [TilePlan.tap] say.
 */
class PerformanceTileService : TileService() {
    /**
     * Lazy, because the service has no usable Context while its fields are built.
     */
    private val container by lazy { AppContainer(this) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + BackgroundErrors.handler(TAG))

    override fun onStartListening() {
        super.onStartListening()
        // Redrawn each time the tile becomes visible, as the mode may have changed meanwhile.
        scope.launch { refresh() }
    }

    override fun onClick() {
        super.onClick()
        scope.launch {
            val settings = container.settingsStorage.settings.first()
            // isAvailable runs a root command and may wait up to RootSupport.TIMEOUT_MS, so this
            // stays on IO.
            when (TilePlan.tap(settings, RootSupport.isAvailable())) {
                // Activities are opened from the main thread.
                TilePlan.Tap.SHOW_PANEL -> withContext(Dispatchers.Main) { open(TileControlActivity.createPanelIntent(this@PerformanceTileService)) }
                TilePlan.Tap.OPEN_APP -> withContext(Dispatchers.Main) {
                    open(Intent(this@PerformanceTileService, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                TilePlan.Tap.NEXT_MODE -> cycle(settings)
            }
        }
    }

    /** The next mode in the cycle, applied globally, with its message. */
    private suspend fun cycle(settings: AppSettings) {
        // Whether usage access is granted changes which mode comes next.
        val next = TilePlan.next(TilePlan.current(settings), ForegroundAppMonitorService.hasUsageAccess(this))
        val outcome = ForegroundAppMonitorService.setGlobalMode(this, next)
        withContext(Dispatchers.Main) {
            Toast.makeText(this@PerformanceTileService, TilePlan.message(next, outcome, settings.autoTdpFpsTarget), Toast.LENGTH_SHORT).show()
        }
        // Redraws the face straight away so it shows the new mode.
        refresh()
    }

    private suspend fun refresh() {
        val settings = container.settingsStorage.settings.first()
        val face = TilePlan.face(settings, RootSupport.isAvailable(), ForegroundAppMonitorService.boundProfileLabel())
        withContext(Dispatchers.Main) {
            // qsTile is null while the tile is not listening; there is then nothing to draw on.
            val tile = qsTile ?: return@withContext
            tile.label = face.label
            tile.subtitle = face.subtitle
            tile.state = if (face.lit) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            tile.updateTile()
        }
    }

    /** Opens [intent] and collapses the shade; where the shade cannot take it, the intent is sent as is. */
    private fun open(intent: Intent) {
        // FLAG_IMMUTABLE: the receiving side cannot change the intent.
        val pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // runCatching catches any throwable, so any failure falls back to sending the pending
        // intent directly, without collapsing the shade.
        runCatching { startActivityAndCollapse(pending) }.onFailure { pending.send() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "PerformanceTile"
    }
}
