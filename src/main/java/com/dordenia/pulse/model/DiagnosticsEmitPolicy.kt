package com.dordenia.pulse.model

import kotlin.math.abs

/**
 * Changed-plus-periodic emitter policy. Emit a line only when a meaningful field
 * changed since the last one, or every [periodicTicks] ticks as a keepalive.
 * Continuous metrics (fps/temps/power/clocks/fan duty) use deadband epsilons so
 * noise doesn't defeat it; discrete/mode/wall fields compare exactly.
 */
class DiagnosticsEmitPolicy(
    private val periodicTicks: Int = DEFAULT_PERIODIC_TICKS,
) {
    private var emitted: DiagnosticsSnapshot? = null
    private var sinceEmit = 0

    /** True if this tick's snapshot should be logged; call once per tick. */
    fun shouldEmit(s: DiagnosticsSnapshot): Boolean {
        var emit = true
        val prev = emitted
        if (prev != null) {
            // The counter only advances after a first emit, so the very first snapshot always
            // emits.
            sinceEmit++
            if (sinceEmit < periodicTicks && !changed(prev, s)) emit = false
        }
        // Resetting the baseline on every emit makes deadbands measure drift from the last logged
        // value, so slow creep eventually emits.
        if (emit) {
            emitted = s
            sinceEmit = 0
        }
        return emit
    }

    /**
     * Any exact-compared field differing wins before the deadband checks run.
     */
    private fun changed(a: DiagnosticsSnapshot, b: DiagnosticsSnapshot): Boolean {
        if (a.pkg != b.pkg || a.neutral != b.neutral || a.mode != b.mode
            || a.autoOn != b.autoOn || a.tgt != b.tgt || a.act != b.act
            || a.bn != b.bn || a.parked != b.parked || a.walled != b.walled
            || a.stalled != b.stalled || a.caps != b.caps || a.capRead != b.capRead
            || a.fanMode != b.fanMode || a.fanManaged != b.fanManaged
            || a.fanCustom != b.fanCustom || a.rrReq != b.rrReq
            || a.rrApplied != b.rrApplied || a.dualPanel != b.dualPanel
            || a.combo != b.combo || a.rgb != b.rgb || a.screenOn != b.screenOn
            || a.storeOk != b.storeOk
        ) return true
        return far(a.fps, b.fps, FPS_EPS) || far(a.cT, b.cT, TEMP_EPS)
            || far(a.gT, b.gT, TEMP_EPS) || far(a.drawW, b.drawW, WATT_EPS)
            || far(a.gpuMhz, b.gpuMhz, CLOCK_EPS) || far(a.gcap, b.gcap, CLOCK_EPS)
            || far(a.fanDuty, b.fanDuty, DUTY_EPS)
    }

    /**
     * Strictly greater: with FPS_EPS 5, 60 to 65 fps stays quiet while 60 to 65.1 emits.
     */
    private fun far(x: Float, y: Float, eps: Float): Boolean = abs(x - y) > eps
    private fun far(x: Int, y: Int, eps: Int): Boolean = abs(x - y) > eps

    companion object {
        /**
         * With the default 30, an unchanged state still emits on the 30th tick after the last
         * line.
         */
        const val DEFAULT_PERIODIC_TICKS = 30
        const val FPS_EPS = 5f
        const val TEMP_EPS = 3
        const val WATT_EPS = 2f
        const val CLOCK_EPS = 100
        const val DUTY_EPS = 5
    }
}
