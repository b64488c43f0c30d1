package com.dordenia.pulse.model

/**
 * Maps process termination reasons to incident verdicts
 * (PERFORMANCE / CORRECTNESS / EFFICIENCY / SAFETY severities).
 */
object ExitForensics {
    // ApplicationExitInfo.REASON_* values
    const val REASON_EXIT_SELF = 1
    const val REASON_SIGNALED = 2
    const val REASON_LOW_MEMORY = 3
    const val REASON_CRASH = 4
    const val REASON_CRASH_NATIVE = 5
    const val REASON_ANR = 6
    const val REASON_USER_REQUESTED = 10
    const val REASON_DEPENDENCY_DIED = 12

    /** How many lines of a prior incident's stack are re-emitted. */
    const val TRACE_MAX_LINES = 20

    /** Per-line cap on re-emitted trace text. */
    const val TRACE_MAX_LINE_CHARS = 300

    data class Verdict(val report: Boolean, val severity: DiagSeverity, val label: String)

    /** Turns an exit reason into whether to report it, its severity and a label. */
    fun classify(reason: Int): Verdict = when (reason) {
        REASON_CRASH -> Verdict(true, DiagSeverity.SAFETY, "crash")
        REASON_CRASH_NATIVE -> Verdict(true, DiagSeverity.SAFETY, "native-crash")
        REASON_ANR -> Verdict(true, DiagSeverity.SAFETY, "anr")
        REASON_LOW_MEMORY -> Verdict(true, DiagSeverity.SAFETY, "low-memory-kill")
        REASON_DEPENDENCY_DIED -> Verdict(true, DiagSeverity.CORRECTNESS, "dependency-died")
        REASON_SIGNALED -> Verdict(true, DiagSeverity.CORRECTNESS, "signaled")
        /**
         * User-requested stops are reported at the mildest severity rather than dropped.
         */
        REASON_USER_REQUESTED -> Verdict(
            true, DiagSeverity.EFFICIENCY, "user-or-booster-stop",
        )
        else -> Verdict(false, DiagSeverity.EFFICIENCY, "clean")
    }

    /** Which reasons carry a usable stack worth re-emitting. */
    fun hasTrace(reason: Int): Boolean =
        reason == REASON_CRASH || reason == REASON_CRASH_NATIVE || reason == REASON_ANR

    /** Marker put in front of every re-emitted trace line. */
    private const val TRACE_PREFIX = "PRIOR-EXIT-TRACE "

    /**
     * Sanitize a raw stack into its headline lines for the rolling log: strips
     * embedded newlines, drops blanks, returns at most [maxLines]. When lines are
     * cut, a trailing "... N more lines" note says how many were left out.
     */
    fun traceHead(
        lines: List<String>,
        maxLines: Int = TRACE_MAX_LINES,
    ): List<String> {
        // Embedded CR/LF become spaces so one entry stays on one log line.
        val useful = lines
            .map { it.replace('\n', ' ').replace('\r', ' ').trim() }
            .filter { it.isNotEmpty() }
        // An empty or all-blank stack yields nothing, not a lone prefix line.
        if (useful.isEmpty()) return emptyList()
        // Line cap applies after blank lines are dropped, so the count covers only non-empty
        // lines.
        val shown = useful.take(maxLines).map { TRACE_PREFIX + it.take(TRACE_MAX_LINE_CHARS) }
        val hidden = useful.size - shown.size
        // E.g. 25 useful lines with maxLines 20 give 20 lines plus "... 5 more lines", 21 entries
        // in total.
        return if (hidden > 0) shown + "${TRACE_PREFIX}... $hidden more lines" else shown
    }
}
