package com.dordenia.pulse.model

/**
 * DDR bandwidth cap logic: every voter in the domain is capped at once, since
 * lowering a single vote has no effect while another voter still asks for more.
 * Everything here is a pure function.
 */
object DdrCap {

    /** Identifier of the DDR domain, and the bus_dcvs path of the DDR domain. */
    const val DOMAIN_ID = -200
    const val ROOT = "/sys/devices/system/cpu/bus_dcvs/DDR"

    /**
     * The character class excludes slash and whitespace, and names are at most 80 characters.
     */
    private val SAFE_NAME = Regex("[A-Za-z0-9:,._-]{1,80}")

    /** Names are interpolated into root-shell paths: only path-safe tokens pass. */
    fun isSafeName(name: String): Boolean = name != "." && name != ".." && SAFE_NAME.matches(name)

    /**
     * The cap target: the highest available frequency at or below [pct] percent
     * of the hardware max; the lowest one when the percentage undershoots them
     * all. Null when there is nothing valid to cap to.
     */
    fun targetKhz(available: List<Int>, hwMaxKhz: Int, pct: Int): Int? {
        if (available.isEmpty() || hwMaxKhz <= 0) return null
        // Long math avoids Int overflow; e.g. hwMax 3196000 at 50 percent gives a ceiling of
        // 1598000. Out-of-range pct is clamped to 1..100.
        val ceiling = hwMaxKhz.toLong() * pct.coerceIn(1, 100) / 100
        val sorted = available.sorted()
        // When every available frequency exceeds the ceiling, the lowest one is used rather than
        // no cap.
        return sorted.lastOrNull { it <= ceiling } ?: sorted.first()
    }

    /** One capped voter: its devfreq node and the limits to restore. */
    data class Voter(val dir: String, val minKhz: Int, val maxKhz: Int)

    /**
     * Apply-phase sysfs writes: min first when it sits above the target max,
     * then max.
     */
    fun capStatements(voters: List<Voter>, khz: Int): List<String> = voters.flatMap { v ->
        buildList {
            // Raising min above the new max could be rejected, so min is lowered first when it
            // sits above the target.
            if (v.minKhz > khz) add("echo $khz > ${v.dir}/min_freq")
            add("echo $khz > ${v.dir}/max_freq")
        }
    }

    /** Restore-phase writes: max first, then min. */
    fun restoreStatements(voters: List<Voter>): List<String> = voters.flatMap { v ->
        listOf("echo ${v.maxKhz} > ${v.dir}/max_freq", "echo ${v.minKhz} > ${v.dir}/min_freq")
    }
}
