/*
 * Sums late-frame counts from FPS samples and, on each drain, rescales the sum to a two-second
 * window capped at MAX_LATE, then starts a new window at nowMs.
 */
package com.dordenia.pulse.data

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

class LateFrameWindow {

    companion object {
        const val WINDOW_MS = 2_000L

        const val MAX_LATE = 480
    }

    private var sum = 0

    private var known = false

    private var windowStartMs = -1L

    private var lastOffered: FpsReader.FpsSample? = null

    @Synchronized
    fun offer(sample: FpsReader.FpsSample?, nowMs: Long) {

        // Identity check skips a sample object already counted, so offering it again adds nothing.
        if (sample == null || sample === lastOffered) return
        lastOffered = sample
        val late = sample.lateFrames
        if (late == null || sample.isHeld || late < 0) return
        sum += late
        known = true
    }

    @Synchronized
    fun drain(nowMs: Long): Int? {
        // The first drain assumes a full window, and longer gaps scale down: a sum of 30 over 4000
        // ms gives 15. Gaps under 2000 ms are treated as 2000.
        val interval = if (windowStartMs < 0L) WINDOW_MS
                       else (nowMs - windowStartMs).coerceAtLeast(WINDOW_MS)
        val result = if (known) {
            val true10s = sum.toFloat() * WINDOW_MS / interval
            true10s.roundToInt().coerceAtMost(MAX_LATE)
        } else null
        sum = 0
        known = false
        windowStartMs = nowMs
        return result
    }

    @Synchronized
    fun reset() {
        sum = 0
        known = false
        lastOffered = null
        windowStartMs = -1L
    }
}
