package com.dordenia.pulse.model

/**
 * Checks whether each cluster's live governor still matches the one this session set.
 */
object GovernorHold {

    /**
     * Each cluster governor that no longer matches [session], compared case-insensitively.
     * Missing or blank readbacks are skipped.
     */
    fun drifted(session: String?, live: Map<Int, String?>): Map<Int, String> {
        if (session.isNullOrBlank()) return emptyMap()
        return live.mapNotNull { (cpu, gov) ->
            val g = gov?.trim() ?: return@mapNotNull null
            if (g.isNotEmpty() && !g.equals(session, ignoreCase = true)) cpu to g else null
        }.toMap()
    }

    /** True on the first occurrence and on every 20th after it. */
    fun shouldLog(count: Int): Boolean = count >= 1 && (count - 1) % 20 == 0
}
