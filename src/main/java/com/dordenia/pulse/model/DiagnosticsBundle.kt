package com.dordenia.pulse.model

/**
 * Which logs to share: the most recent [maxCrashes] crash files plus the
 * [maxSessions] session files whose session started most recently, rather than
 * every retained file.
 */
object DiagnosticsBundle {
    const val DEFAULT_MAX_CRASHES = 5

    fun filesToShare(
        names: List<String>,
        maxCrashes: Int = DEFAULT_MAX_CRASHES,
        maxSessions: Int = 1,
    ): List<String> {
        // Names that LogRetention cannot date as crash files are dropped; a negative limit becomes
        // zero, so nothing is taken rather than throwing.
        val crashes = names.mapNotNull { n -> LogRetention.crashMillis(n)?.let { n to it } }
            .sortedByDescending { it.second }.take(maxCrashes.coerceAtLeast(0)).map { it.first }
        val sessions = names.mapNotNull { n -> LogRetention.startMillis(n)?.let { n to it } }
            .sortedByDescending { it.second }.take(maxSessions.coerceAtLeast(0)).map { it.first }
        // Crashes come first, newest first, then sessions; a name dated by both parsers would
        // appear twice.
        return crashes + sessions
    }
}
