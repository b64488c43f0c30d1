package com.dordenia.pulse.model

/**
 * What an auto-calibration sweep found: the lowest duty at which the fan spins ([stallPercent]),
 * and the speed reached at full duty.
 */
data class FanCalibration(val stallPercent: Int, val maxRpm: Int) {
    /** The curve with every running point lifted to at least the stall duty (0 stays off). */
    fun applyTo(curve: FanCurve): FanCurve =
        FanCurve(curve.points.map { if (it.percent in 1 until stallPercent) it.copy(percent = stallPercent) else it })
}
