package com.dordenia.pulse.data

import android.util.Log

/**
 * The app's log: every line goes to logcat and to the [CrashBreadcrumbs] ring; while detailed
 * logging is on, also to the session file of [fileLogger].
 */
object PulseLog {
    /** The running session logger, set while detailed logging is on. */
    @Volatile
    var fileLogger: PulseFileLogger? = null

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
        val text = if (t == null) msg else "$msg: ${t.javaClass.simpleName}: ${t.message.orEmpty()}"
        CrashBreadcrumbs.shared.add("$level $tag: $text")
        fileLogger?.offer(tag, "$level $text")
    }
}
