package com.dordenia.pulse.data

import android.content.Context
import android.os.Build
import android.os.Process
import com.dordenia.pulse.model.CrashRecord
import com.dordenia.pulse.model.LogRetention
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * A process-wide safety net that records any crash Pulse did not catch itself.
 *
 * [PulseFileLogger] streams the detailed log to disk, but it writes *asynchronously*, so a crash
 * can land after a line was logged but before it reached the file. This handler closes that
 * window by snapshotting the [CrashBreadcrumbs] ring — the most recent lines, in memory —
 * *synchronously* on the dying thread, and writing them ahead of the crash record to a
 * `pulse-crash-*.log` file.
 */
object PulseCrashHandler {

    @Volatile private var installed = false

    /** Installs the handler once; later calls are no-ops. */
    @Synchronized
    fun install(context: Context) {
        // Checked under the lock, so concurrent installs chain the previous handler exactly once.
        if (installed) return
        installed = true
        val appContext = context.applicationContext
        // Captured before replacing it, so the crash still reaches the earlier handler and its
        // default behaviour.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Write the breadcrumb file, then hand off to the previous handler. A failure writing
            // the crash file must not prevent the original crash from propagating.
            try { record(appContext, thread, error) } catch (_: Throwable) { /* best-effort */ }
            handOff(previous, thread, error)
        }
    }

    private fun record(context: Context, thread: Thread, error: Throwable) {
        val now = System.currentTimeMillis()
        val dir = PulseFileLogger.logDirIn(context.filesDir)
        if (!dir.exists()) dir.mkdirs()
        // Second-resolution name: two crashes within the same second overwrite one file.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(now))
        val record = CrashRecord(
            versionName = "2.0.4",
            versionCode = 317,
            model = Build.MODEL,
            soc = Build.SOC_MODEL,
            threadName = thread.name,
            throwable = error,
        )
        // Breadcrumbs come first, so the file reads in time order, with the recent lines ahead of
        // the crash record.
        val lines = CrashBreadcrumbs.shared.snapshot() + record.render(
            SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date(now)),
        )
        File(dir, "pulse-crash-$stamp.log").writeText(lines.joinToString(separator = "\n", postfix = "\n"))
        // Prune by the shared retention so crash files age out alongside session files.
        val names = dir.list()?.toList().orEmpty()
        // Runs after the write, so the new crash file is subject to the same retention as the
        // older ones.
        LogRetention.toPrune(names, now).forEach { name ->
            runCatching { File(dir, name).delete() }
        }
    }

    private fun handOff(previous: Thread.UncaughtExceptionHandler?, thread: Thread, error: Throwable) {
        if (previous != null) {
            previous.uncaughtException(thread, error)
        } else {
            // No previous handler: terminate the process ourselves.
            Process.killProcess(Process.myPid())
            // Follows killProcess in case the kill does not end the process before this line runs.
            exitProcess(10)
        }
    }
}
