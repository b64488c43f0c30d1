package com.dordenia.pulse.model

/**
 * CPU hotplug state: which cores are offline, from the kernel's `possible` and `online`
 * lists. `possible` (cores that can exist) minus `online` (cores that are running) = offline.
 */
object CpuHotplug {
    /** Bound on a range's span so a malformed range can't expand into a huge list. */
    private const val MAX_CPUS = 256

    /**
     * One read, one string: `possible` and `online` as exposed (ranges like "0-5"), joined
     * on a space by the tr.
     */
    const val READ_CMD =
        "cat /sys/devices/system/cpu/possible /sys/devices/system/cpu/online 2>/dev/null | tr '\\n' ' '"

    /** Offline cores from the raw [READ_CMD] output; empty when the read didn't yield both lists. */
    fun offlineCoresFromRead(raw: String?): List<Int> {
        // A missing line leaves fewer than two tokens, which reads as no information rather than
        // all cores offline.
        val tokens = (raw?.trim() ?: "").split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (tokens.size < 2) return emptyList()
        return offlineCores(tokens[0], tokens[1])
    }

    /** Offline = possible ∖ online, cpu0 excluded; empty when `online` is unknown. */
    fun offlineCores(possible: String?, online: String?): List<Int> {
        val possibleSet = parse(possible)
        // An unreadable online list returns empty instead of treating every possible core as
        // offline.
        val onlineSet = online?.let { parse(it) }?.toSet() ?: return emptyList()
        if (possibleSet.isEmpty()) return emptyList()
        // cpu0 is never reported, even when absent from the online list.
        return possibleSet.filter { it != 0 && it !in onlineSet }
    }

    private fun parse(raw: String?): List<Int> {
        val ids = (raw ?: "").split(',').filter { it.isNotBlank() }.flatMap { token ->
            val t = token.trim()
            val dash = t.indexOf('-')
            // The dash must follow at least one character, so "-3" falls to the single-number
            // branch and is dropped.
            if (dash > 0) {
                val a = t.substring(0, dash).toIntOrNull()
                val b = t.substring(dash + 1).toIntOrNull()
                // A reversed or oversized range, such as "5-2" or "0-999", contributes nothing
                // rather than a partial list.
                if (a != null && b != null && a <= b && b - a < MAX_CPUS) (a..b).toList() else emptyList()
            } else {
                listOfNotNull(t.toIntOrNull())
            }
        }
        // Overlapping tokens like "0-3,2" give each core once, in ascending order.
        return ids.distinct().sorted()
    }
}
