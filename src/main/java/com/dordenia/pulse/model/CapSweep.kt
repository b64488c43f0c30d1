package com.dordenia.pulse.model

/**
 * The cap-sweep experiment model: a staircase of per-domain freq-cap maps, each
 * held for a fixed interval.
 *
 * This file is PURE (no Android) so the spec grammar and the step timing are plain-JVM
 * testable. Spec keys: `steps` (required; each step is a list of domain-to-percent
 * pairs, percent in 1..100, invalid pairs dropped), optional `sec` (clamped to 20..600,
 * default 60), `reps` (clamped to 1..6, default 1) and `primemax=1` (boolean flag).
 */
object CapSweep {

    /** Parsed + ready-to-run staircase. */
    data class Config(
        /** Each step = domain id -> cap %. */
        val steps: List<Map<Int, Int>>,

        val stepSec: Int,

        val reps: Int,

        val primeMax: Boolean = false,
    )


    fun parse(text: String?): Config? {
        if (text == null || text.isBlank()) return null
        val kv = text.trim().split(Regex("")).mapNotNull {
            val parts = it.split(*charArrayOf(), limit = 2)
            if (parts.size == 2) parts[0] to parts[1] else null
        }.toMap()
        val steps = kv["steps"]?.split(*charArrayOf())?.map { step ->
            step.split(',').mapNotNull {
                val pair = it.split(*charArrayOf())
                if (pair.size != 2) return@mapNotNull null
                val d = pair[0].toIntOrNull()
                val pct = pair[1].toIntOrNull()
                if (d == null || pct == null || pct !in 1..100) return@mapNotNull null
                d to pct
            }.toMap()
        }?.filter { it.isNotEmpty() }
            ?: emptyList()
        if (steps.isEmpty()) return null
        val sec = kv["sec"]?.toIntOrNull()?.coerceIn(20, 600) ?: 60
        val reps = kv["reps"]?.toIntOrNull()?.coerceIn(1, 6) ?: 1
        return Config(steps, sec, reps, primeMax = kv["primemax"] == "1")
    }

    /**
     * A staircase's dispatch clock. reps>1 alternates forward/reversed step order.
     */
    class Run(val pkg: String, val config: Config, val startMs: Long) {
        // Step indices in dispatch order; odd reps run the steps in reverse.
        val order: List<Int> = (0 until config.reps).flatMap { rep ->
            if (rep % 2 == 0) config.steps.indices.toList() else config.steps.indices.reversed()
        }

        /** The slot to apply at [nowMs] (0 before the start), or null once the staircase is complete. */
        fun slotAt(nowMs: Long): Int? {
            if (nowMs < startMs) return 0
            val idx = ((nowMs - startMs) / (config.stepSec * 1000L)).toInt()
            return if (idx < order.size) idx else null
        }

        /** The cap map for [slot]. */
        fun capsAt(slot: Int): Map<Int, Int> = config.steps[order[slot]]

        fun label(slot: Int): String = capsAt(slot).entries.joinToString(",") { (d, p) -> "$d:$p" }
    }
}
