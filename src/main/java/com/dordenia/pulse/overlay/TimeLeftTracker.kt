package com.dordenia.pulse.overlay

import com.dordenia.pulse.model.TimeLeftDisplay

/**
 * Drives the battery time-left readout. Owns the EMA smoothing of the live
 * draw and the display anti-flicker, from live inputs: draw, discharging flag,
 * capacity, and level.
 *
 * Whenever the battery is not discharging both the average and the shown value
 * are cleared, so charge draw never primes the average.
 */
class TimeLeftTracker {
    var shown: Int? = null
        private set
    private var smoothed: TimeLeftDisplay.Smoothed? = null

    fun update(drawW: Float?, discharging: Boolean, dtSec: Float, capacityWh: Float?, percent: Int?): Int? {
        if (!discharging) {
            reset()
            return null
        }
        // A null draw skips the update but keeps the existing average.
        if (drawW != null) smoothed = TimeLeftDisplay.smooth(smoothed, drawW, dtSec)
        val raw = if (TimeLeftDisplay.ready(smoothed)) {
            batteryMinutesLeft(capacityWh, percent, smoothed?.watts, true)
        } else null
        // A missing estimate keeps the previous shown value instead of blanking it, so a null draw
        // or a not-ready average never flickers the readout.
        shown = raw?.let { TimeLeftDisplay.shown(shown, it) } ?: shown
        return shown
    }

    fun reset() {
        smoothed = null
        shown = null
    }
}
