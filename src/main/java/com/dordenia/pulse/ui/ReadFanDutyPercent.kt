package com.dordenia.pulse.ui

import com.dordenia.pulse.data.FanCurveController

/** Reads the current fan duty back as a 0–100% figure (duty ÷ period, period defaulting to 50000).
 *  Null when the duty isn't readable or the period isn't positive. */
internal fun readFanDutyPercent(): Int? {
    val duty = FanCurveController.readDutyFromDevice() ?: return null
    // Long math avoids overflow: duty 25000 over period 50000 gives 50%.
    val period = FanCurveController.readPeriodFromDevice() ?: 50000
    if (period <= 0) return null
    return ((duty.toLong() * 100) / period).toInt().coerceIn(0, 100)
}
