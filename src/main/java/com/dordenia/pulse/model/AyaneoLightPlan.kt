package com.dordenia.pulse.model

import kotlin.math.abs

/**
 * The deterministic layer of the experimental Light Card (Ayaneo):
 * the keys, the READ and EXIT batches, stored-string formats, the
 * drift deadband, and engage/exit delta planning.
 */
object AyaneoLightPlan {

    /** Stored system-settings keys. */
    const val PREFIX = "ayaneo/share/"
    const val KEY_OPEN = PREFIX + "aya_rgb_is_open.conf"
    const val KEY_MODE = PREFIX + "aya_rgb_mode.conf"
    const val KEY_COLOR = PREFIX + "aya_rgb_default_mode_color.conf"
    const val KEY_BRIGHT = PREFIX + "aya_rgb_default_mode_bright.conf"

    /** Steady single-colour mode index. */
    const val MODE_STEADY = "0"

    /**
     * One shell READ of all four keys, `|`-joined in the field order of
     * [State] so the output parses with [State.parse].
     */
    val READ_COMMAND: String = "echo \"" + listOf(KEY_OPEN, KEY_MODE, KEY_COLOR, KEY_BRIGHT)
        .joinToString("|") { "\$(settings get system $it)" } + "\""

    /** Settle time after applying writes, in milliseconds. */
    const val APPLY_SETTLE_MS = 1500L

    /**
     * Max per-channel `|shown - wanted|` (0..255 scale) that still counts
     * as a small drift.
     */
    const val COLOR_DEADBAND = 48

    /** Linear 0..255 triple → the config's `r,g,b` string. */
    fun colorValue(r: Int, g: Int, b: Int): String =
        "${r.coerceIn(0, 255)},${g.coerceIn(0, 255)},${b.coerceIn(0, 255)}"

    /**
     * Brightness 0..1 → the config's 1..100 int. Floored at 1 (bright="0"
     * off is EXIT not engage).
     */
    fun brightValue(level: Float): String =
        (level.coerceIn(0f, 1f) * 100f).toInt().coerceIn(1, 100).toString()

    /** The open, steady state lit with the given colour and brightness. */
    fun lit(r: Int, g: Int, b: Int, brightness: Float): State =
        State("true", MODE_STEADY, colorValue(r, g, b), brightValue(brightness))

    /** One parsed snapshot. Fields null when ABSENT at read time. */
    data class State(
        val open: String?,
        val mode: String?,
        val color: String?,
        val bright: String?,
    ) {
        /** The stored form: four `|`-joined fields, a null field as `null`. */
        fun serialize(): String =
            listOf(open, mode, color, bright).joinToString("|") { it ?: "null" }

        companion object {
            /** Inverse of [serialize]; null for anything that isn't four fields. */
            fun parse(text: String?): State? {
                val parts = text?.trim()?.split('|') ?: return null
                // Anything but exactly four fields is rejected rather than padded, so a short read
                // never yields a partial State.
                if (parts.size != 4) return null
                // An empty field or the literal "null" both map to null, so parse(serialize(s))
                // gives s back for any field that is absent.
                fun field(s: String): String? = s.trim().takeIf { it.isNotEmpty() && it != "null" }
                return State(field(parts[0]), field(parts[1]), field(parts[2]), field(parts[3]))
            }
        }
    }

    /** `r,g,b` triple of a stored color string, 0..255 per channel. */
    private fun channels(color: String?): List<Int>? {
        // Non-numeric parts are dropped before counting, so "10,x,20" yields two values and is
        // rejected as not a triple.
        val parts = color?.split(',')?.mapNotNull { it.trim().toIntOrNull() } ?: return null
        return parts.takeIf { it.size == 3 }
    }

    /**
     * True when everything but the colour matches and every colour channel
     * is within the deadband.
     */
    fun isSmallDrift(shown: State?, want: State): Boolean {
        if (shown == null) return false
        if (shown.open != want.open || shown.mode != want.mode ||
            shown.bright != want.bright
        ) return false
        val a = channels(shown.color) ?: return false
        val b = channels(want.color) ?: return false
        if (a.size != 3 || b.size != 3) return false
        // A 48-step difference on a channel still counts as small drift; 49 is too large.
        return a.indices.all { abs(a[it] - b[it]) <= COLOR_DEADBAND }
    }

    /**
     * The value is single-quoted for the shell; the colour and bright strings built here contain
     * no quotes.
     */
    private fun put(key: String, value: String) = "settings put system $key '$value'"

    /**
     * ENGAGE delta: writes for the fields `current` differs from `want` on
     * (mode/color/bright), then `open` true unless already true.
     */
    fun showWrites(current: State?, want: State): List<String> {
        val out = mutableListOf<String>()
        // A null wanted field is left untouched, and a null current state writes every wanted
        // field.
        if (want.mode != null && current?.mode != want.mode) {
            out += put(KEY_MODE, want.mode)
        }
        if (want.color != null && current?.color != want.color) {
            out += put(KEY_COLOR, want.color)
        }
        if (want.bright != null && current?.bright != want.bright) {
            out += put(KEY_BRIGHT, want.bright)
        }
        // Open is written last, after mode, colour and brightness are set.
        if (current?.open != "true") out += put(KEY_OPEN, "true")
        return out
    }

    /**
     * EXIT delta for `original`, split into (state writes, open write) so
     * the caller can apply them separately. When the original `open` is
     * not "true", only the light is closed.
     */
    fun restoreWrites(
        current: State?,
        original: State,
    ): Pair<List<String>, List<String>> {
        // When the light was originally off, only a close is needed; the colour settings are left
        // as they are.
        if (original.open != "true") {
            val c = if (current?.open != "false") listOf(put(KEY_OPEN, "false")) else emptyList()
            return emptyList<String>() to c
        }
        val state = mutableListOf<String>()
        if (original.mode != null && current?.mode != original.mode) {
            state += put(KEY_MODE, original.mode)
        }
        if (original.color != null && current?.color != original.color) {
            state += put(KEY_COLOR, original.color)
        }
        if (original.bright != null && current?.bright != original.bright) {
            state += put(KEY_BRIGHT, original.bright)
        }
        // Open is rewritten as true unless nothing changed and it already reads true; the caller
        // applies it apart from the state writes.
        val close = if (state.isEmpty() && current?.open == "true") {
            emptyList()
        } else {
            listOf(put(KEY_OPEN, "true"))
        }
        return state to close
    }
}
