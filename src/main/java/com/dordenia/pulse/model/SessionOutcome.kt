package com.dordenia.pulse.model

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Summary of one (pkg, bias, targetFps) run — see [Accumulator].
 *
 * [serialize] writes it as a single line of space-separated key=value pairs, [FIELD_COUNT] of them.
 * Quality is judged by [fpsP50]/[atTargetPct] against the target, with [drawP50W]/[drawP90W] as
 * context and [peakTempC] and [capMoves] as safety signs.
 */
data class SessionOutcome(
    val pkg: String,
    val bias: AutoTdpBias,
    val targetFps: Int,
    val ticks: Int,
    val fpsP50: Float,
    /** Percent of rendered ticks at or above 97% of the target fps. -1 = no sample. */
    val atTargetPct: Int,
    /** Mean jank level over sampled ticks. -1 = no sample. */
    val jankMean: Float,
    val drawP50W: Float,
    val drawP90W: Float,
    val peakTempC: Int,
    val capMoves: Int,
    /** TRIM↔RAISE direction flips across ticks. */
    val trimRaiseFlips: Int,
    /** Percent of ticks spent parked. */
    val parkedPct: Int,
    /** Percent of ticks the settle latch held. */
    val settlePct: Int,
    /** Percent of ticks the content fps cap was active. */
    val contentCappedPct: Int,
    /** 10th-percentile rendered fps — the bad end of "how kept you were". */
    val fpsP10: Float,
    /** Park on/off transitions. */
    val parkFlips: Int,
    /** Mean jank level on ticks spent parked. -1 = no sample. */
    val jankParkedMean: Float,
    /** Mean jank level on ticks not parked. -1 = no sample. */
    val jankActiveMean: Float,
    /** Late-frame rate, frames/minute. -1 = no data for the session. */
    val lateMin: Float = -1f,
) {
    fun serialize(): String = listOf(
        "pkg=${clean(pkg)}", "bias=$bias", "tgt=$targetFps", "ticks=$ticks",
        "fpsP50=${f1(fpsP50)}", "atTgt=$atTargetPct", "jank=${f1(jankMean)}",
        "drawP50=${f2(drawP50W)}", "drawP90=${f2(drawP90W)}",
        "peakT=$peakTempC", "capMoves=$capMoves", "flips=$trimRaiseFlips",
        "parked=$parkedPct", "stl=$settlePct", "capped=$contentCappedPct",
        "fpsP10=${f1(fpsP10)}", "parkFlips=$parkFlips",
        "jankPark=${f1(jankParkedMean)}", "jankAct=${f1(jankActiveMean)}",
        "lateMin=${f1(lateMin)}",
    ).joinToString(" ")

    /**
     * Live accumulator for one (pkg, bias, targetFps) RUN. fps/jank may be absent on a tick
     * (no render sample) — those ticks are excluded from fps/atTarget/jank but still counted.
     */
    class Accumulator(val pkg: String, val bias: AutoTdpBias, val targetFps: Int) {
        private var ticks = 0
        private val fpsSamples = ArrayList<Float>()
        private var atTarget = 0
        private var jankParkedSum = 0.0
        private var jankParkedTicks = 0
        private var jankActiveSum = 0.0
        private var jankActiveTicks = 0
        private var lateSum = 0L
        private var lateTicks = 0
        private val drawSamples = ArrayList<Float>()
        private var peakTempC = -1
        private var capMoves = 0
        private var lastCaps: Map<Int, Int>? = null
        private var flips = 0
        private var lastTrimOrRaise: String? = null
        private var parked = 0
        private var parkFlips = 0
        private var lastParkState: Boolean? = null
        private var settled = 0
        private var capped = 0

        fun matches(bias: AutoTdpBias, targetFps: Int) =
            this.bias == bias && this.targetFps == targetFps

        /** One governor tick. At most [SessionOutcome.MAX_SAMPLES] samples are kept per series. */
        fun tick(
            fps: Float?, jank: Int?, drawW: Float?, cpuTempC: Int?, gpuTempC: Int?,
            action: String, caps: Map<Int, Int>, parked: Boolean,
            settleLatched: Boolean, contentCapped: Boolean,
            late: Int? = null,
        ) {
            ticks++
            if (late != null && late >= 0) { lateSum += late; lateTicks++ }
            if (fps != null) {
                // Once MAX_SAMPLES is reached, later fps values are dropped from the percentiles
                // and from atTarget alike, so atTargetPct stays within 100 on very long runs.
                val kept = fpsSamples.size < MAX_SAMPLES
                if (kept) fpsSamples.add(fps)
                // The 0.97 factor lets a run that hovers just under target still count: at 60 fps,
                // 58.2 and above qualify. atTarget only grows on ticks whose fps sample is kept,
                // matching the denominator used in build.
                if (kept && targetFps > 0 && fps >= targetFps * 0.97f) atTarget++
                if (jank != null && jank >= 0) {
                    // Jank is only recorded on ticks that also have an fps sample.
                    if (parked) { jankParkedSum += jank; jankParkedTicks++ }
                    else { jankActiveSum += jank; jankActiveTicks++ }
                }
            }
            // Zero or negative draw readings are dropped as non-samples, and they do not lower the
            // percentiles.
            if (drawW != null && drawW > 0f && drawSamples.size < MAX_SAMPLES) drawSamples.add(drawW)
            // A missing sensor reads as -1, so peakTempC stays -1 when no temperature was ever
            // reported.
            val hottest = maxOf(cpuTempC ?: -1, gpuTempC ?: -1)
            if (hottest > peakTempC) peakTempC = hottest
            // The first tick only sets the baseline; a cap move is counted only when the map
            // differs from the previous tick's.
            lastCaps?.let { if (it != caps) capMoves++ }
            // A copy is stored so that later changes to the caller's map cannot hide or fake a cap
            // move on the next tick.
            lastCaps = HashMap(caps)
            if (action == "TRIM" || action == "RAISE") {
                // Only a change between TRIM and RAISE counts as a flip. Other actions in between
                // neither reset nor break the sequence.
                if (lastTrimOrRaise != null && lastTrimOrRaise != action) flips++
                lastTrimOrRaise = action
            }
            if (parked) this.parked++
            lastParkState?.let { if (it != parked) parkFlips++ }
            lastParkState = parked
            if (settleLatched) settled++
            if (contentCapped) capped++
        }

        /** Finalize into an outcome; null when too short to mean anything (< [MIN_EMIT_TICKS]). */
        fun build(): SessionOutcome? {
            // Short runs return null rather than percentages built from a few ticks.
            if (ticks < MIN_EMIT_TICKS) return null
            val jankTicks = jankParkedTicks + jankActiveTicks
            return SessionOutcome(
                pkg = pkg, bias = bias, targetFps = targetFps, ticks = ticks,
                fpsP50 = percentile(fpsSamples, 0.5f),
                atTargetPct = if (fpsSamples.isNotEmpty()) (atTarget * 100f / fpsSamples.size).roundToInt() else -1,
                jankMean = if (jankTicks > 0) ((jankParkedSum + jankActiveSum) / jankTicks).toFloat() else -1f,
                drawP50W = percentile(drawSamples, 0.5f),
                drawP90W = percentile(drawSamples, 0.9f),
                peakTempC = peakTempC,
                capMoves = capMoves, trimRaiseFlips = flips,
                parkedPct = pct(parked), settlePct = pct(settled), contentCappedPct = pct(capped),
                fpsP10 = percentile(fpsSamples, 0.1f), parkFlips = parkFlips,
                jankParkedMean = if (jankParkedTicks > 0) (jankParkedSum / jankParkedTicks).toFloat() else -1f,
                jankActiveMean = if (jankActiveTicks > 0) (jankActiveSum / jankActiveTicks).toFloat() else -1f,
                lateMin = if (lateTicks > 0) lateSum.toFloat() / lateTicks * TICKS_PER_MIN else -1f,
            )
        }

        // Percent of all ticks, including ones without an fps sample. For example, 7 of 30 ticks
        // rounds to 23.
        private fun pct(n: Int) = if (ticks > 0) (n * 100f / ticks).roundToInt() else 0
    }

    companion object {
        const val TAG = "PulseOutcome"
        /**
         * This must match the number of pairs written by serialize.
         */
        const val FIELD_COUNT = 20
        /** Minimum ticks for [Accumulator.build] to emit an outcome. */
        const val MIN_EMIT_TICKS = 10
        /** Per-series sample cap. */
        const val MAX_SAMPLES = 7200
        private const val TICKS_PER_MIN = 30

        /** Sorted-copy percentile at the rounded index; -1 for an empty series. */
        fun percentile(values: List<Float>, q: Float): Float {
            if (values.isEmpty()) return -1f
            val s = values.sorted()
            // The nearest-rank index on the sorted copy. For example, with 10 values q=0.9 gives
            // round(8.1)=8, the 9th smallest.
            val idx = (q * (s.size - 1)).roundToInt().coerceIn(0, s.size - 1)
            return s[idx]
        }

        /**
         * Spaces would split the field in the space-separated line, and an empty pkg would leave
         * "pkg=" with no value.
         */
        private fun clean(s: String) = s.trim().ifBlank { "-" }.replace(' ', '_')

        /**
         * Locale.US keeps '.' as the decimal separator, so the output parses the same on every
         * device.
         */
        private fun f1(v: Float) = String.format(Locale.US, "%.1f", v)

        private fun f2(v: Float) = String.format(Locale.US, "%.2f", v)
    }
}
