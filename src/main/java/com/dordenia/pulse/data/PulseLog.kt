package com.dordenia.pulse.data

import android.content.Context
import android.os.Build
import android.util.Log
import com.dordenia.pulse.model.SessionHeader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The app's log: every line goes to logcat and to the [CrashBreadcrumbs] ring; while detailed
 * logging is on, also to the session file of [fileLogger].
 */
object PulseLog {
    /** The running session logger, set while detailed logging is on. */
    @Volatile
    var fileLogger: PulseFileLogger? = null

    /**
     * The store followed, compared by identity; another store instance replaces the current
     * follower.
     */
    private var followed: Any? = null
    private var follower: Job? = null

    /**
     * Starts a session file under files/logs while the detailed-logging setting is on, headed by
     * the [SessionHeader], and stops it when the setting goes off. Follows one settings store per
     * process: later calls for the same store do nothing.
     */
    @Synchronized
    fun followDetailedLogging(context: Context, storage: SettingsStorage) {
        if (followed === storage.store) return
        followed = storage.store
        // The previous follower is cancelled before a new one starts, so only one session logger
        // is managed at a time.
        follower?.cancel()
        val app = context.applicationContext
        // Its own scope with a SupervisorJob, living until a later call cancels it.
        follower = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Only changes of detailedLogging pass; other settings changes neither restart nor
            // stop the session file.
            storage.settings.map { it.detailedLogging to it }.distinctUntilChanged { a, b -> a.first == b.first }.collect { (on, s) ->
                fileLogger?.stop()
                fileLogger = null
                if (on) {
                    fileLogger = PulseFileLogger(PulseFileLogger.logDirIn(app.filesDir)).apply {
                        start()
                        offer(
                            SessionHeader.TAG,
                            SessionHeader(
                                "2.0.4", 317, Build.MODEL, Build.SOC_MODEL, Build.VERSION.SDK_INT, com.dordenia.pulse.root.RootSupport.isAvailable(),
                                com.dordenia.pulse.model.DeviceProfiles.hasDualInternalDisplays(Build.MODEL), FanController.customFanAvailable(), s.quickAccessCombo != null,
                            ).serialize(),
                        )
                    }
                }
            }
        }
    }

    fun d(tag: String, msg: String) = line('D', tag, msg, null)

    fun i(tag: String, msg: String) = line('I', tag, msg, null)

    fun w(tag: String, msg: String) = line('W', tag, msg, null)

    fun e(tag: String, msg: String, t: Throwable? = null) = line('E', tag, msg, t)

    private fun line(level: Char, tag: String, msg: String, t: Throwable?) {
        // Logcat is unavailable off-device; the other sinks still get the line.
        runCatching {
            when (level) {
                'D' -> Log.d(tag, msg, t)
                'I' -> Log.i(tag, msg, t)
                'W' -> Log.w(tag, msg, t)
                else -> Log.e(tag, msg, t)
            }
        }
        // Only the throwable's class and message go to the ring and the file; logcat gets the full
        // throwable.
        val text = if (t == null) msg else "$msg: ${t.javaClass.simpleName}: ${t.message.orEmpty()}"
        CrashBreadcrumbs.shared.add("$level $tag: $text")
        // Read on every line; null while detailed logging is off, so the file gets nothing then.
        fileLogger?.offer(tag, "$level $text")
    }
}
