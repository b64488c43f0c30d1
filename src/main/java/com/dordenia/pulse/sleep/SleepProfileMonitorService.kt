package com.dordenia.pulse.sleep

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.PowerManager
import com.dordenia.pulse.AppContainer
import com.dordenia.pulse.R
import com.dordenia.pulse.data.BackgroundErrors
import com.dordenia.pulse.data.PulseLog
import com.dordenia.pulse.model.FanHardware
import com.dordenia.pulse.model.FloorPlan
import com.dordenia.pulse.model.ProfileStateResolver
import com.dordenia.pulse.model.SleepFan
import com.dordenia.pulse.root.RootSupport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The sleep profile: when the screen goes off, the values in force are kept and the chosen
 * setup applied, and the fan is switched off ([SleepFan]); when it comes back on, the fan is
 * powered and the kept values are applied again.
 */
class SleepProfileMonitorService : Service() {
    /**
     * Lazy, because the service has no usable Context while its fields are built.
     */
    private val container by lazy { AppContainer(this) }
    /**
     * SupervisorJob: one failed screen event does not cancel the scope for the ones after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + BackgroundErrors.handler(TAG))
    /**
     * Screen-off and screen-on work runs under this lock, so the two never overlap.
     */
    private val lock = Mutex()

    private val screen = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any action other than SCREEN_ON is handled as screen off.
            val on = intent.action == Intent.ACTION_SCREEN_ON
            // The receiver returns at once; the work runs on IO.
            scope.launch { lock.withLock { if (on) onScreenOn() else onScreenOff() } }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists changes nothing, so this is safe on every start.
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, "PULSE sleep profile", NotificationManager.IMPORTANCE_MIN))
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops it.
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_tile_pulse)
                .setContentTitle("PULSE").setContentText("Sleep profile on").setOngoing(true).build(),
        )
        // Screen on and off broadcasts reach only receivers registered at runtime, so the service
        // must stay alive to hear them.
        registerReceiver(screen, IntentFilter().apply { addAction(Intent.ACTION_SCREEN_OFF); addAction(Intent.ACTION_SCREEN_ON) })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Unregister first so no event launches into a cancelled scope.
        unregisterReceiver(screen)
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun onScreenOff() {
        // Read on every screen-off, so turning the setting off takes effect without stopping the
        // service.
        val settings = container.settingsStorage.settings.first()
        if (!settings.sleepProfileEnabled) return
        // The timeout releases the wake lock by itself should the finally block never run.
        val wake = getSystemService(PowerManager::class.java)?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pulse:sleep")
        wake?.acquire(SleepFan.WAKE_LOCK_MS)
        try {
            val repo = container.repository
            // Values in force are kept before the sleep setup replaces them. With no last values,
            // the current maxima are read from the hardware instead.
            val stored = container.profileStorage.snapshot()
            val profile = repo.state.first().profiles.firstOrNull { it.id == settings.sleepProfileId }
            // With no matching setup nothing is kept or applied, but the fan step below still
            // runs.
            if (profile != null) {
                container.profileStorage.saveSleepRestore(
                    stored.lastValues.ifEmpty { repo.detector.readCurrentMaxValues(repo.policies()) },
                    stored.lastAppliedDisplayProfileId ?: ProfileStateResolver.MANUAL_ID,
                )
                repo.applyValues(repo.policies(), profile.maxFrequencies, false, profile.id, false, FloorPlan.Apply.Release)
            }
            // Lets the applied values settle before the fan is read and switched.
            delay(SleepFan.SETTLE_MS)
            val hw = FanHardware.current
            // Hardware without a fan state path skips the fan step.
            val state = hw.statePath ?: return
            when (SleepFan.decide(screenOn = false, powerState = RootSupport.runRootCommand("cat $state"))) {
                SleepFan.Action.SWITCH_OFF -> RootSupport.runRootCommand(SleepFan.switchOffCommand(hw.dutyPath, state))
                else -> Unit
            }
        } finally {
            // A timed wake lock may already have run out; releasing one no longer held would
            // throw.
            if (wake?.isHeld == true) wake.release()
        }
    }

    private suspend fun onScreenOn() {
        // The fan is powered before the kept values are checked, so it comes back even when
        // nothing was kept.
        FanHardware.current.statePath?.let { RootSupport.runRootCommand(SleepFan.powerOnCommand(it)) }
        val values = container.profileStorage.sleepRestoreValues.first()
        // Empty when nothing was kept, for example when no sleep setup matched at screen-off.
        if (values.isEmpty()) return
        val id = container.profileStorage.sleepRestoreDisplayProfile.first() ?: ProfileStateResolver.MANUAL_ID
        container.repository.applyValues(container.repository.policies(), values, false, id, false, FloorPlan.Apply.Release)
            .onFailure { PulseLog.e(TAG, "wake restore failed", it) }
        // Cleared even when the restore failed, so the next wake does not try it again.
        container.profileStorage.saveSleepRestore(null, null)
    }

    companion object {
        private const val TAG = "PulseSleep"
        private const val CHANNEL = "pulse_sleep"
        private const val NOTIFICATION_ID = 42

        /**
         * The service calls startForeground in onCreate, as this start requires.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, SleepProfileMonitorService::class.java))
        }
    }
}
