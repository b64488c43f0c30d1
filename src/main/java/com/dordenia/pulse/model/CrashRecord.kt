package com.dordenia.pulse.model

import java.util.Collections
import java.util.IdentityHashMap

/**
 * One crash, in ledger shape.
 *
 * Pure: parameters in, payload lines out.
 *
 * @param throwable stack traces are read from this instance.
 */
class CrashRecord(
    private val versionName: String,
    private val versionCode: Int,
    private val model: String,
    private val soc: String,
    private val threadName: String,
    private val throwable: Throwable,
) {
    /**
     * The full payload list (no timestamp): one flattened head line, the thrower's head
     * frames, then a capped causal chain. Every line is a separate ledger entry.
     */
    fun payloads(): List<String> {
        val out = ArrayList<String>(20)
        out += listOf(
            "crash", "ver=${clean(versionName)}", "vc=$versionCode",
            "model=${clean(model)}", "soc=${clean(soc)}", "thread=${clean(threadName)}",
        ).joinToString(" ")
        out += "exc=${describe(throwable)}"
        out += framesOf(throwable)
        var cause = throwable.cause
        var depth = 0
        // Identity rather than equals, so a cause with an overridden equals cannot end the walk
        // early; a cycle stops at the first repeat.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        seen += throwable
        // With depth capped at 3, at most three causedBy blocks follow the thrower.
        while (cause != null && depth < MAX_CAUSE_DEPTH && seen.add(cause)) {
            out += "causedBy=${describe(cause)}"
            out += framesOf(cause)
            cause = cause.cause
            depth++
        }
        // Reached when the depth cap or a repeated cause stops the loop with a cause still
        // pending.
        if (cause != null) out += "  ... cause chain truncated"
        return out
    }

    /** Payloads stamped as `E PulseCrash` ledger lines. */
    fun render(stamp: String): List<String> = payloads().map { "$stamp E $TAG: $it" }

    private fun framesOf(t: Throwable): List<String> {
        // getStackTrace can be overridden and may throw.
        val trace = try {
            t.stackTrace
        } catch (_: Throwable) {
            return emptyList()
        }
        val all = trace.take(MAX_FRAMES).map { "  at ${flatten(it.toString())}" }
        // A 20-frame trace keeps 12 frames and adds "... 8 more frames".
        val hidden = trace.size - all.size
        return if (hidden > 0) all + "  ... $hidden more frames" else all
    }

    companion object {
        const val TAG = "PulseCrash"
        const val FILE_PREFIX = "pulse-crash-"

        /** Causes followed after the thrower itself. */
        const val MAX_CAUSE_DEPTH = 3

        /** Head frames kept per trace (thrower and each cause). */
        const val MAX_FRAMES = 12

        /**
         * Single-line `ExcType: message @ frame <- frame <- ...` form.
         */
        fun inline(t: Throwable, maxFrames: Int = INLINE_FRAMES): String {
            val head = describe(t)
            // Same guard as framesOf against a throwing getStackTrace.
            val trace = try {
                t.stackTrace
            } catch (_: Throwable) {
                return head
            }
            // A zero or negative maxFrames, or an empty trace, leaves only the head.
            val frames = if (maxFrames > 0) trace.take(maxFrames).joinToString(" <- ") { flatten(it.toString()) } else ""
            return if (frames.isEmpty()) head else "$head @ $frames"
        }

        /** Frames kept on the single-line [inline] form. */
        const val INLINE_FRAMES = 4

        /** Class name, plus the flattened message when it isn't blank. */
        private fun describe(t: Throwable): String {
            val message = t.message?.let { flatten(it).trim() }?.takeIf { it.isNotBlank() }
            return if (message != null) "${t.javaClass.name}: $message" else t.javaClass.name
        }

        /** Payload values ride in `key=value` tokens: spaces become underscores, blanks become "-". */
        private fun clean(s: String): String = flatten(s).trim().ifBlank { "-" }.replace(' ', '_')

        /** Newlines must not reach a ledger line. */
        private fun flatten(s: String): String = s.replace('\n', ' ').replace('\r', ' ')
    }
}
