package com.dordenia.pulse.model

/**
 * One emitted line: an ANOMALY when [resolved] is false, a RESOLVED annotation when
 * true. [evidence] is the rule-specific detail appended to the line.
 */
data class DiagEmit(
    val resolved: Boolean,
    val rule: String,
    val severity: DiagSeverity,
    val evidence: String,
) {
    /**
     * A RESOLVED line carries only the rule key and drops severity and evidence, so evidence is
     * never visible once a rule clears.
     */
    fun line(): String = if (resolved) "RESOLVED rule=$rule" else "ANOMALY rule=$rule sev=$severity $evidence"

    /** Human-facing issue label -- the rule key plus the lowercased severity. Same string for ANOMALY and
     *  RESOLVED; [line] stays the raw log shape. */
    fun userLabel(): String = "$rule (${severity.name.lowercase()})"
}
