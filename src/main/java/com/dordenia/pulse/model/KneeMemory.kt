package com.dordenia.pulse.model

import kotlinx.serialization.Serializable

/**
 * Memory of the package's limit, kept between runs. Two things are known,
 * keyed by bias × fps × soc (see [key]):
 *
 * - [floors]: `L2→floor`, the last floor reached. Values of 100 and above
 *   are not stored (see [of]).
 *
 * - [goodCaps]: `L2→the LAST observed good-tune stage cap`. On insert
 *   through [put], empty [goodCaps] do not overwrite the ones already stored.
 *
 * [savedAtMs]: when it was written; [put] keeps the newest keys by it.
 */
@Serializable
data class KneeMemory(
    val floors: Map<String, Int> = emptyMap(),           // L2 → floor
    val goodCaps: Map<String, Int> = emptyMap(),         // L2 → last observed good stage cap
    val savedAtMs: Long = 0L,
) {
    /** [floors] by numeric `L2`, values in [0 .. 100]. */
    fun floorsById() = byId(floors)

    /** [goodCaps] by numeric `L2`, values in [0 .. 100]. */
    fun goodCapsById() = byId(goodCaps)

    companion object {
        const val LATE_SENSOR_VERSION = 2
        /** Ceiling on the number of KEYS in the whole memory; above it [put] trims
         *  the oldest entries. */
        const val MAX_KEYS = 64

        /**
         * The baseline's key ([EfficiencyBaseline.key]) + the segment `|l2|` + soc.
         * [soc] null or blank → `-`.
         */
        fun key(pkg: String, bias: AutoTdpBias, targetFps: Int, soc: String?): String {
            val base = EfficiencyBaseline.key(pkg, bias, targetFps)
            // A blank or whitespace-only soc collapses to "-", so "  " and null produce the same
            // key.
            val skin = soc?.trim()?.ifBlank { "-" } ?: "-"
            return "$base|l2|$skin"
        }

        // A null goodCaps map counts as empty, so put will carry over the caps already stored for
        // this key. Example: floors {3→100, 4→72} keeps only "4"→72.
        fun of(floors: Map<Int, Int>, goodCaps: Map<Int, Int>?, nowMs: Long) = KneeMemory(
            // A floor of 100 or above is not stored.
            floors = floors.filterValues { it < 100 }
                .mapKeys { (id, _) -> id.toString() },
            goodCaps = (goodCaps ?: emptyMap())
                .mapKeys { (id, _) -> id.toString() },
            savedAtMs = nowMs,
        )

        /**
         * Insert within [MAX_KEYS]. Trimming keeps the newest (savedAtMs),
         * with ONE rule on top: good caps can't be WIPED; if
         * `value` has none and [all][key] had some, they are carried over.
         */
        fun put(all: Map<String, KneeMemory>, key: String, value: KneeMemory): Map<String, KneeMemory> {
            val merged = if (value.goodCaps.isEmpty()) {
                // Without this copy, a save whose goodCaps are empty would wipe the caps stored
                // under the same key; if the key is new, the result stays empty.
                value.copy(goodCaps = all[key]?.goodCaps ?: emptyMap())
            } else value
            val out = all + (key to merged)
            if (out.size <= MAX_KEYS) return out
            // Trimming happens only after the insert, so the new entry competes by savedAtMs too.
            // With 65 keys the single oldest is dropped, and ties keep the order the map was built
            // in.
            return out.entries.sortedByDescending { it.value.savedAtMs }
                .take(MAX_KEYS).associate { it.key to it.value }
        }

        /** «l2→v» with one coercion rule: a non-numeric key is dropped,
         *  the value → [0 .. 100]. One bound for floors and good caps alike. */
        private fun byId(map: Map<String, Int>): Map<Int, Int> = map.mapNotNull { (id, v) ->
            id.toIntOrNull()?.let { it to v.coerceIn(0, 100) }
        }.toMap()
    }
}
