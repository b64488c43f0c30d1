package com.dordenia.pulse.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dordenia.pulse.AppContainer
import com.dordenia.pulse.appwatch.ForegroundAppMonitorService
import com.dordenia.pulse.appwatch.WatcherActivation
import com.dordenia.pulse.sleep.SleepProfileMonitorService
import com.dordenia.pulse.tile.QuickSettingsTileRefresher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Restarts the monitors after a reboot or an app update and, after a reboot, re-applies the last
 * profile values when the user opted in.
 */
class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED -> restartManagedState(context, true)
            Intent.ACTION_MY_PACKAGE_REPLACED -> restartManagedState(context, false)
        }
    }

    private fun restartManagedState(context: Context, applyBootValues: Boolean) {
        // goAsync keeps the broadcast open past onReceive; finish must run exactly once, which the
        // finally below guarantees even when the work throws.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            val reason = if (applyBootValues) "BOOT" else "REPLACE"
            // Defaults recorded in the breadcrumb when an exception cuts the run short: not
            // started, no error text.
            var shouldStart = false
            var threw: String? = null
            try {
                val container = AppContainer(context)
                val settings = container.settingsStorage.settings.first()
                QuickSettingsTileRefresher.requestUpdate(context)
                if (settings.sleepProfileEnabled) {
                    SleepProfileMonitorService.start(context)
                }
                // The foreground watcher starts only when the combined checks pass; the sleep
                // monitor above depends on its setting alone.
                shouldStart = WatcherActivation.shouldRun(
                    perAppEnabled = container.perAppConfigStorage.enabled.first(),
                    hasPerAppConfigs = container.perAppConfigStorage.configs.first().isNotEmpty(),
                    settings = settings,
                    hasUsageAccess = ForegroundAppMonitorService.hasUsageAccess(context),
                )
                if (shouldStart) {
                    ForegroundAppMonitorService.start(context)
                }
                // Reapply the saved last profile after a reboot when the user opted in.
                if (applyBootValues && settings.applyLastProfileOnBoot) {
                    // Skipped on package replacement, so an app update never re-applies profile
                    // values.
                    container.repository.applyPersistedLastValuesOnBoot()
                }
            } catch (throwable: Throwable) {
                // Catches Throwable so that even errors reach the breadcrumb instead of escaping
                // the coroutine.
                threw = "${throwable.javaClass.simpleName}:${throwable.message.orEmpty()}"
            } finally {
                // A receiver exception is swallowed by the system, so leave a breadcrumb of what
                // this run did before finishing the broadcast.
                writeBootBreadcrumb(context, reason, shouldStart, threw)
                pendingResult.finish()
            }
        }
    }

    private fun writeBootBreadcrumb(
        context: Context,
        reason: String,
        shouldStart: Boolean,
        threw: String?,
    ) {
        // Failures writing the breadcrumb are dropped so they cannot stop pendingResult.finish
        // from running.
        runCatching {
            context.getSharedPreferences(BOOT_PREFS, Context.MODE_PRIVATE).edit()
                .putString("reason", reason)
                .putBoolean("shouldStart", shouldStart)
                .putString("threw", threw.orEmpty())
                .apply()
        }
    }

    companion object {
        /** Preferences file holding the breadcrumb of the last boot/update run. */
        const val BOOT_PREFS = "pulse_boot"
    }
}
