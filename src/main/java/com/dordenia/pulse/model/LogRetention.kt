package com.dordenia.pulse.model

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Which log files under files/logs to delete. Files are named `pulse-crash-yyyyMMdd-HHmmss.log`
 * and `pulse-session-yyyyMMdd-HHmmss.log` (local time); other names are never pruned.
 */
object LogRetention {
    const val MAX_CRASHES = 10
    const val MAX_SESSIONS = 5
    const val MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000

    private const val CRASH_PREFIX = "pulse-crash-"
    private const val SESSION_PREFIX = "pulse-session-"

    fun crashMillis(name: String): Long? = stampOf(name, CRASH_PREFIX)

    fun startMillis(name: String): Long? = stampOf(name, SESSION_PREFIX)

    /** Files older than [MAX_AGE_MS], and those past the newest [MAX_CRASHES] / [MAX_SESSIONS]. */
    fun toPrune(names: List<String>, nowMs: Long): List<String> =
        prune(names, nowMs, ::crashMillis, MAX_CRASHES) + prune(names, nowMs, ::startMillis, MAX_SESSIONS)

    private fun prune(names: List<String>, nowMs: Long, dated: (String) -> Long?, keep: Int): List<String> {
        // Names that fit neither pattern, or whose stamp fails to parse, drop out here, so they
        // are never pruned.
        val newestFirst = names.mapNotNull { n -> dated(n)?.let { n to it } }.sortedByDescending { it.second }
        // A file goes once it is past the newest [keep] or older than 14 days. With 12 crash logs,
        // the two oldest go even if recent.
        return newestFirst.filterIndexed { i, (_, at) -> i >= keep || nowMs - at > MAX_AGE_MS }.map { it.first }
    }

    private fun stampOf(name: String, prefix: String): Long? {
        // The two prefixes cannot both match one name, so the crash and session prune lists never
        // share a file.
        if (!name.startsWith(prefix) || !name.endsWith(".log")) return null
        val stamp = name.removePrefix(prefix).removeSuffix(".log")
        return runCatching {
            // Strict parsing rejects stamps such as month 13 rather than rolling them over, so
            // such a file is kept.
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).apply { isLenient = false }.parse(stamp)?.time
        }.getOrNull()
    }
}
