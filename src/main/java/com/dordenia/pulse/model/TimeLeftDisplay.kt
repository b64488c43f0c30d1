package com.dordenia.pulse.model

import kotlin.math.abs
import kotlin.math.exp

/**
 * Smooths and rounds the battery time-to-empty readout so the home screen
 * stops flickering as the load moves, and shows "4h 45m" instead of
 * "4h 43m" — a prediction, not a measurement, never needs minute accuracy.
 */
object TimeLeftDisplay {
    /** Time constant for the smoothed watts behind the projection. */
    const val TAU_SEC = 60f

    /** Samples needed behind the smoothed watts before the readout is ready. */
    const val MIN_SAMPLES = 8

    /** Fraction of a step the raw value must move before the shown value follows. */
    private const val HOLD_FRACTION = 0.75f

    /** An EWMA of the sampled draw, one smoothed watts at a time. */
    data class Smoothed(val watts: Float, val samples: Int)

    /** Fold one sample into the EWMA; adaptive alpha makes startup converge fast. */
    fun smooth(prev: Smoothed?, sampleW: Float, dtSec: Float): Smoothed {
        if (prev == null) return Smoothed(sampleW, 1)
        /**
         * With 2 s samples and a 60 s constant this is about 0.033.
         */
        val idealAlpha = 1f - exp(-(dtSec / TAU_SEC).toDouble()).toFloat()
        /**
         * Early on, 1/(n+1) dominates, so the EWMA is a plain running mean until it falls below
         * the time-based alpha, around 30 samples at 2 s.
         */
        val alpha = maxOf(1f / (prev.samples + 1), idealAlpha)
        return Smoothed(prev.watts + alpha * (sampleW - prev.watts), prev.samples + 1)
    }

    /** The warm-up gate: enough samples behind the smoothed watts to show a value. */
    fun ready(s: Smoothed?) = s != null && s.samples >= MIN_SAMPLES

    /** Rounding step for a projection this far out (5 min below 1h ... 1h past 12h). */
    fun step(minutes: Int) = when {
        minutes < 60 -> 5
        minutes < 180 -> 10
        minutes < 360 -> 15
        minutes < 720 -> 30
        else -> 60
    }

    /** Round a projection to its step; short values stay exact. */
    fun rounded(minutes: Int): Int {
        // Values under 5 minutes stay exact, so a short projection never rounds to 0.
        if (minutes < 5) return minutes
        val s = step(minutes)
        // Integer rounding is half up. For example, 283 minutes uses a 15-minute step: (283 + 7) /
        // 15 * 15 = 285, shown as 4h 45m.
        return ((minutes + s / 2) / s) * s
    }

    /** Relative dead-band so the rounded label stops jittering step to step. */
    fun shown(previous: Int?, raw: Int?): Int? {
        if (raw == null) return null
        if (previous == null) return rounded(raw)
        // The band is measured against the step of the shown value. With 285 shown, a raw 295
        // stays within 11.25 and is held, while 297 moves the label.
        return if (abs(raw - previous) < HOLD_FRACTION * step(previous)) previous else rounded(raw)
    }
}
