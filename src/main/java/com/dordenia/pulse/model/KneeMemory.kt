package com.dordenia.pulse.model

import kotlinx.serialization.Serializable

/**
 * Память о пределе пакета, сохраняемая между запусками. Два знания,
 * ключ : bias × fps × soc (см. [key]):
 *
 * - [floors] — `L2→floor`, последний достигнутый пол. Значения 100 и выше
 *   не сохраняются (см. [of]).
 *
 * - [goodCaps] — `L2→ПОСЛЕДНИЙ наблюдённый good-tune стадии`. При вставке
 *   через [put] пустые [goodCaps] не затирают уже сохранённые.
 *
 * [savedAtMs] — время записи; по нему [put] оставляет новейшие ключи.
 */
@Serializable
data class KneeMemory(
    val floors: Map<String, Int> = emptyMap(),           // L2 → floor
    val goodCaps: Map<String, Int> = emptyMap(),         // L2 → last observed good stage cap
    val savedAtMs: Long = 0L,
) {
    /** [floors] по числовому `L2`, значения в [0 .. 100]. */
    fun floorsById() = byId(floors)

    /** [goodCaps] по числовому `L2`, значения в [0 .. 100]. */
    fun goodCapsById() = byId(goodCaps)

    companion object {
        const val LATE_SENSOR_VERSION = 2
        /** Потолок числа КЛЮЧЕЙ всей памяти; сверх него [put] обрезает
         *  самые старые записи. */
        const val MAX_KEYS = 64

        /**
         * Ключ baseline'а ([EfficiencyBaseline.key]) + сегмент `|l2|` + soc.
         * [soc] = null или пустой → `-`.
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
            // floor 100 и выше не записываем.
            floors = floors.filterValues { it < 100 }
                .mapKeys { (id, _) -> id.toString() },
            goodCaps = (goodCaps ?: emptyMap())
                .mapKeys { (id, _) -> id.toString() },
            savedAtMs = nowMs,
        )

        /**
         * Вставка с соблюдением [MAX_KEYS]. Обрезка новейшими (savedAtMs),
         * но с ОДНИМ правилом поверх : good-cap нельзя ОБНУЛИТЬ — если у
         * `value` их нет, а у [all][key] были, они переносятся.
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

        /** «l2→v» с общей дисциплиной коэрции : non-numeric ключ → отброшен,
         *  значение → [0 .. 100]. Единая граница для флоров и good-cap'ов. */
        private fun byId(map: Map<String, Int>): Map<Int, Int> = map.mapNotNull { (id, v) ->
            id.toIntOrNull()?.let { it to v.coerceIn(0, 100) }
        }.toMap()
    }
}
