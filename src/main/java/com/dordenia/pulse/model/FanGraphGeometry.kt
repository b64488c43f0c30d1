package com.dordenia.pulse.model

import kotlin.math.roundToInt

/** The fan-curve graph's axes: temperature [MIN_TEMP_C]..[MAX_TEMP_C] left to right, duty 0..100 % bottom to top. */
object FanGraphGeometry {
    /**
     * Both ends are inclusive. 65 °C at 50 % maps to (0.5, 0.5), and fromNorm rounds that back to
     * the same point.
     */
    const val MIN_TEMP_C = 30
    const val MAX_TEMP_C = 100

    /** A point's place on the graph, 0..1 each way, y growing downwards. */
    fun toNorm(tempC: Int, percent: Int): Pair<Float, Float> =
        (tempC - MIN_TEMP_C).toFloat() / (MAX_TEMP_C - MIN_TEMP_C) to 1f - percent / 100f

    /** The point under a place on the graph, kept inside the axes. */
    fun fromNorm(nx: Float, ny: Float): FanCurvePoint = FanCurvePoint(
        (MIN_TEMP_C + nx.coerceIn(0f, 1f) * (MAX_TEMP_C - MIN_TEMP_C)).roundToInt(),
        ((1f - ny.coerceIn(0f, 1f)) * 100f).roundToInt(),
    )
}
