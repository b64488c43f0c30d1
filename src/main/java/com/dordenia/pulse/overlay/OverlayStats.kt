package com.dordenia.pulse.overlay

import com.dordenia.pulse.data.FpsReader
import com.dordenia.pulse.data.TelemetrySnapshot
import kotlin.math.roundToInt

/**
 * Snapshot bundle the overlay panel reads each tick.
 */
data class OverlayStats(
    val telemetry: TelemetrySnapshot = TelemetrySnapshot(),
    val fps: FpsReader.FpsSample? = null,
    val sessionElapsedMs: Long = 0L,
    val socModel: String? = null,
    val profileLabel: String = "",
    /** Total device power draw in watts, or null when unavailable. */
    val powerDrawW: Float? = null,
    /** Whether the device is charging, so the label can switch from
     *  "DRAW" to "CHG". */
    val powerIsCharging: Boolean = false,
    /** Estimated minutes until battery death (while discharging) or
     *  until full (while charging), or null when no estimate is available. */
    val minutesLeft: Int? = null,
    /** Latest AutoTDP decision, or null when there is none. */
    val autoTdp: AutoTdpReadout? = null,
    /** Current panel brightness as 0–100, or null when unreadable. */
    val brightnessPercent: Int? = null,
    /** Current volume as 0–100, or null when unreadable. */
    val volumePercent: Int? = null,
    /** GPU levels, or null when unavailable. */
    val gpuLevels: List<Int>? = null,
    /** GPU frequency cap in kHz, or null when no cap is in effect. */
    val gpuCapKhz: Int? = null,
)

/** Smoothing factor for the displayed minutes-left EMA. */
internal const val MINUTES_SMOOTH_ALPHA = 0.05f

/** Step the displayed minutes-left value snaps to (rounds to nearest). */
internal const val MINUTES_DISPLAY_STEP = 5

/**
 * Below this many draw-watts the minutes-left projection is suppressed: the
 * divisor `watts` goes to ~0 and the `(headroom / watts) × 60` estimate explodes.
 */
internal const val MIN_LEFT_WATTS = 0.5f

/**
 * EMA step for the minutes-left display. Seeds from the raw value when there is
 * no previous EMA; returns null when the raw value is null.
 */
internal fun smoothMinutes(prevEma: Float?, rawMinutes: Int?, alpha: Float): Float? {
    // A null reading clears the EMA, so the next non-null value reseeds it instead of blending
    // with stale history.
    if (rawMinutes == null) return null
    // With alpha 0.05, a previous EMA of 100 and a raw value of 60 give 98, so each tick moves
    // about 5% of the gap.
    return if (prevEma == null) rawMinutes.toFloat()
    else prevEma * (1f - alpha) + rawMinutes * alpha
}

/** Snap a (smoothed) minutes-left EMA to the nearest [stepMin], floored at 0. */
internal fun displayMinutes(ema: Float?, stepMin: Int = MINUTES_DISPLAY_STEP): Int? = ema?.let {
    ((it / stepMin).roundToInt() * stepMin).coerceAtLeast(0)
}

/**
 * Projected minutes of battery remaining while discharging: remaining Wh
 * divided by the smoothed draw in watts. Null when charging, when an input is
 * missing, or when the draw, capacity or percentage is out of range.
 */
internal fun batteryMinutesLeft(
    capacityWh: Float?,
    batteryPercent: Int?,
    smoothedWatts: Float?,
    discharging: Boolean,
): Int? {
    if (!discharging) return null
    val cap = capacityWh ?: return null
    val pct = batteryPercent ?: return null
    val watts = smoothedWatts ?: return null
    // A zero or negative percentage yields null rather than 0 minutes, and draw below 0.5 W is
    // suppressed.
    if (watts < MIN_LEFT_WATTS || cap <= 0f || pct <= 0) return null
    // For example, 80% of 50 Wh is 40 Wh; at 10 W that gives 240 minutes.
    val remainingWh = (pct.coerceIn(0, 100) / 100f) * cap
    // toInt truncates toward zero, so 59.9 minutes becomes 59.
    return ((remainingWh / watts) * 60f).toInt().coerceAtLeast(0)
}

/**
 * Projected minutes until full while charging, or null when an input is
 * missing or out of range. Inverse of [batteryMinutesLeft]: charge needed
 * (`cap × (1 - percent/100)`) divided by the charge rate.
 */
internal fun batteryMinutesToFull(
    capacityWh: Float?,
    batteryPercent: Int?,
    chargeWatts: Float?,
): Int? {
    val cap = capacityWh ?: return null
    val pct = batteryPercent ?: return null
    val watts = chargeWatts ?: return null
    if (watts < MIN_LEFT_WATTS || cap <= 0f) return null
    // A full battery (100%) returns null rather than 0, so the estimate disappears instead of
    // showing zero minutes.
    if (pct >= 100 || pct < 0) return null
    // For example, 60% of 50 Wh needs 20 Wh; at 20 W charging that gives 60 minutes.
    val remainingToFullWh = ((100 - pct.coerceIn(0, 100)) / 100f) * cap
    return ((remainingToFullWh / watts) * 60f).toInt().coerceAtLeast(0)
}
