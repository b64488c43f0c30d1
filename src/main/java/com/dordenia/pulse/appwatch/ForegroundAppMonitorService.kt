package com.dordenia.pulse.appwatch

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Process
import com.dordenia.pulse.AppContainer
import com.dordenia.pulse.R
import com.dordenia.pulse.data.BackgroundErrors
import com.dordenia.pulse.data.PulseLog
import com.dordenia.pulse.model.AutoTdpBias
import com.dordenia.pulse.model.PanelPause
import com.dordenia.pulse.model.TilePlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first

/**
 * The app's engine: a foreground service that follows the app in front and applies each game's
 * own setup while it is there.
 */
class ForegroundAppMonitorService : Service() {
    val container by lazy { AppContainer(this) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + BackgroundErrors.handler(TAG))

    /** The package in front, when the engine knows it. */
    @Volatile var foregroundPackage: String? = null
        private set

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIFICATION_ID, notification("Watching the game in front"))
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        running = null
        scope.cancel()
        super.onDestroy()
    }

    /** Replaces the foreground notification's text. */
    fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, "PULSE monitor", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_tile_pulse)
            .setContentTitle("PULSE")
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "PulseMonitor"
        private const val CHANNEL = "pulse_monitor"
        private const val NOTIFICATION_ID = 41

        @Volatile private var running: ForegroundAppMonitorService? = null
        private val panelPause = PanelPause()

        /** The display the Quick Settings panel is on while it shows. */
        @Volatile var panelDisplayId: Int? = null
            private set

        /** Whether the user has granted Usage access, which following the app in front needs. */
        fun hasUsageAccess(context: Context): Boolean {
            val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
            return ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
                AppOpsManager.MODE_ALLOWED
        }

        fun start(context: Context) {
            context.startForegroundService(Intent(context, ForegroundAppMonitorService::class.java))
        }

        /**
         * Commits the global mode: AutoTDP as the default, or a tier applied now. A game in front
         * with its own setup keeps it ([TilePlan.Outcome.GAME_KEEPS_OWN]); Custom with nothing
         * saved is [TilePlan.Outcome.NOTHING_SAVED].
         */
        suspend fun setGlobalMode(context: Context, mode: TilePlan.Mode): TilePlan.Outcome = runCatching {
            val container = AppContainer(context)
            val storage = container.settingsStorage
            val tier = mode.tier
            storage.put(storage.autoTdpDefaultKey, tier == null)
            if (tier != null) storage.put(storage.activeTierKey, tier.label)
            if (gameKeepsOwn(container)) return@runCatching TilePlan.Outcome.GAME_KEEPS_OWN
            if (tier == null) {
                start(context)
                TilePlan.Outcome.APPLIED
            } else if (container.repository.applyTier(tier)) {
                TilePlan.Outcome.APPLIED
            } else {
                TilePlan.Outcome.NOTHING_SAVED
            }
        }.onFailure { PulseLog.e(TAG, "global mode $mode failed", it) }.getOrDefault(TilePlan.Outcome.FAILED)

        /** Stores the global FPS target; true when a game is behind the panel. */
        suspend fun setGlobalFpsTarget(context: Context, fps: Int): Boolean {
            val storage = AppContainer(context).settingsStorage
            storage.put(storage.autoTdpFpsTargetKey, fps)
            return running?.foregroundPackage != null
        }

        /** Stores the global bias; true when a game is behind the panel. */
        suspend fun setGlobalBias(context: Context, bias: AutoTdpBias): Boolean {
            val storage = AppContainer(context).settingsStorage
            storage.put(storage.autoTdpBiasKey, bias.name)
            return running?.foregroundPackage != null
        }

        fun tilePanelShown(displayId: Int?) {
            panelDisplayId = displayId
            panelPause.opened()
        }

        fun tilePanelGone() {
            panelPause.closed(System.currentTimeMillis())
        }

        /** Whether the game in front has its own setup while per-app profiles are on. */
        private suspend fun gameKeepsOwn(container: AppContainer): Boolean {
            val pkg = running?.foregroundPackage ?: return false
            if (!container.perAppConfigStorage.enabled.first()) return false
            return container.perAppConfigStorage.configs.first().any { it.packageName == pkg && it.binding != null }
        }
    }
}
