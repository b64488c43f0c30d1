package com.dordenia.pulse.model

/**
 * Sweeps through several governors in timed slots, `rounds` passes over the
 * candidate list, alternating direction between passes.
 *
 * Pure logic; callers supply the clock.
 */
object GovSweep {

    /**
     * @property governors candidate governor names
     * @property slotSec seconds spent on each governor
     * @property rounds passes around the cycle; even rounds forward, odd rounds reversed
     */
    data class Config(val governors: List<String>, val slotSec: Int, val rounds: Int)

    private const val MAX_GOVERNORS = 6

    private val NAME = Regex("")

    /**
     * Parses the `govs`, `sec` and `rounds` key=value fields. `govs` is required
     * (minimum two, or there is nothing to measure); the timings default and clamp
     * to fixed ranges.
     */
    fun parse(text: String?): Config? {
        if (text.isNullOrBlank()) return null
        val kv = text.trim().split(Regex("")).mapNotNull { part ->
            val pair = part.split('=', limit = 2)
            if (pair.size == 2) pair[0] to pair[1] else null
        }.toMap()
        val governors = kv["govs"]?.split(',')?.map { it.trim().lowercase() }
            ?.filter { NAME.matches(it) }?.distinct()?.take(MAX_GOVERNORS)
            ?: emptyList()
        if (governors.size < 2) return null
        val sec = kv["sec"]?.toIntOrNull()?.coerceIn(30, 600) ?: 90
        val rounds = kv["rounds"]?.toIntOrNull()?.coerceIn(1, 8) ?: 2
        return Config(governors, sec, rounds)
    }

    /** Governors named in [config] that this kernel does not offer. */
    fun missing(config: Config, available: List<String>): List<String> =
        config.governors.filter { it !in available }

    /**
     * An in-progress sweep started at [startMs]; [restoreGovernor] is the governor
     * to return to afterwards, if any.
     */
    class Run(val pkg: String, val config: Config, val startMs: Long, val restoreGovernor: String?) {

        /** Governor index per slot. Round _r_ rotates the list by floor(r/2); odd rounds run in reverse. */
        val order: List<Int> = buildList {
            for (r in 0 until config.rounds) {
                val n = config.governors.size
                val forward = List(n) { (it + r / 2) % n } // floor(r/2)
                addAll(if (r % 2 == 0) forward else forward.reversed())
            }
        }

        /** Slot index at [nowMs] (0 before the start), or null once the last slot is spent. */
        fun slotAt(nowMs: Long): Int? {
            if (nowMs < startMs) return 0
            val slot = ((nowMs - startMs) / (config.slotSec * 1000L)).toInt()
            return if (slot < order.size) slot else null
        }

        fun governorAt(slot: Int): String = config.governors[order[slot]]
    }
}
