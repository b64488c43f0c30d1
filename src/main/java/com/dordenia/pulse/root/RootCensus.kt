package com.dordenia.pulse.root

import java.util.Locale

/**
 * Periodic census of root shell operations.
 *
 * Pure accounting — no I/O, no Android types, caller-supplied timestamps.
 * The caller decides where the summary line goes.
 *
 * Operations are bucketed by a normalized [keyOf]. Thread-safe: one lock,
 * all state.
 */
class RootCensus(
    private val windowMs: Long = DEFAULT_WINDOW_MS,
    private val topN: Int = DEFAULT_TOP_N,
    private val maxKeys: Int = DEFAULT_MAX_KEYS,
) {
    private class Stat {
        var calls = 0
        var fails = 0
        var nanos = 0L
    }

    private val stats = HashMap<String, Stat>()
    private var windowStartMs = -1L

    /**
     * Record one root invocation. Returns a summary line when [nowMs] has
     * crossed the window, resetting the ledger; null otherwise. The first
     * record anchors the window.
     */
    @Synchronized
    fun record(command: String, elapsedNanos: Long, ok: Boolean, nowMs: Long): String? {
        if (windowStartMs < 0) windowStartMs = nowMs
        // Commands that differ only in numbers share a bucket, so one command run with many values
        // doesn't use up the key cap.
        val raw = keyOf(command)
        // New keys past the cap fold into (other), so the ledger can't grow
        // without bound.
        val key = if (raw in stats || stats.size < maxKeys) raw else OTHER_KEY
        // Once the cap is reached, new keys go to (other), while keys already counted keep their
        // own buckets.
        val stat = stats.getOrPut(key) { Stat() }
        stat.calls++
        stat.nanos += elapsedNanos.coerceAtLeast(0L)
        if (!ok) stat.fails++

        if (nowMs - windowStartMs < windowMs) return null
        val line = summarize()
        stats.clear()
        // The next window starts at this record's time, not at the old start plus windowMs, so
        // windows drift by the lateness of each closing record.
        windowStartMs = nowMs
        return line
    }

    private fun summarize(): String {
        val totalCalls = stats.values.sumOf { it.calls }
        val totalNanos = stats.values.sumOf { it.nanos }
        val totalFails = stats.values.sumOf { it.fails }
        // The rate divides by the configured window, not the real elapsed time; 120 calls in a
        // 60000 ms window give 2.0/s.
        val seconds = windowMs / 1000.0
        // Ties on call count are ordered by total time, so slower commands come first.
        val top = stats.entries
            .sortedWith(compareByDescending<Map.Entry<String, Stat>> { it.value.calls }
                .thenByDescending { it.value.nanos })
            .take(topN)
            .joinToString("; ") { (key, s) ->
                "$key c=${s.calls} ms=${s.nanos / 1_000_000}" +
                    if (s.fails > 0) " f=${s.fails}" else ""
            }
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return String.format(
            Locale.US,
            "census %ds calls=%d rate=%.1f/s ms=%d fail=%d | %s",
            (windowMs / 1000).toInt(),
            totalCalls,
            if (seconds > 0.0) totalCalls / seconds else 0.0,
            totalNanos / 1_000_000,
            totalFails,
            top,
        )
    }

    companion object {
        const val DEFAULT_WINDOW_MS = 60_000L
        const val DEFAULT_TOP_N = 12
        // Cap on distinct keys per window.
        const val DEFAULT_MAX_KEYS = 64
        const val OTHER_KEY = "(other)"

        /** Maximum length of a bucket key. */
        const val KEY_MAX = 72
        private val WS = Regex("\\s+")
        private val DIGITS = Regex("[0-9]+")

        /**
         * Normalize a command to its bucket, using its first line with
         * whitespace collapsed:
         *  - `sh <path>.sh` without `;` buckets by script file name;
         *  - `settings put …` keeps its first four words;
         *  - anything else has digit runs replaced by `#`.
         */
        fun keyOf(command: String): String {
            val first = command.trimStart().lineSequence().firstOrNull().orEmpty().trim()
                .replace(WS, " ")
            if (first.startsWith("sh ") && !first.contains(';') && first.endsWith(".sh")) {
                // 65 characters plus the 7-character prefix comes to KEY_MAX, 72.
                return "script:" + first.substringAfterLast('/').take(65)
            }
            if (first.startsWith("settings put ")) {
                // Four words keep the namespace and setting name but drop the value, so each
                // setting gets one bucket.
                return first.split(' ').take(4).joinToString(" ").take(KEY_MAX)
            }
            return first.replace(DIGITS, "#").take(KEY_MAX)
        }
    }
}
