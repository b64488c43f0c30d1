package com.dordenia.pulse.model

/**
 * Edits to a fan curve: points stay ordered by temperature, at least [MIN_GAP_C] apart, within
 * the graph, and a curve keeps at least two points.
 */
object FanCurveEditing {
    const val MIN_GAP_C = 3
    const val MIN_POINTS = 2

    /** The curve with a point at [tempC]/[percent]; unchanged when it would crowd a neighbour. */
    fun addPoint(points: List<FanCurvePoint>, tempC: Int, percent: Int): List<FanCurvePoint> {
        val p = clamp(tempC, percent)
        // With a point at 40, adding at 42 is refused (gap 2 < 3), while 43 is accepted.
        if (points.any { kotlin.math.abs(it.tempC - p.tempC) < MIN_GAP_C }) return points
        return (points + p).sortedBy { it.tempC }
    }

    /**
     * The point at [index] moved to where it is drawn ([percent] includes the curve's [bias]),
     * stored without the bias and kept between its neighbours.
     */
    fun movePointBiased(points: List<FanCurvePoint>, index: Int, tempC: Int, percent: Int, bias: Int): List<FanCurvePoint> {
        if (index !in points.indices) return points
        // The end points may move as far as the graph edges.
        val lo = points.getOrNull(index - 1)?.let { it.tempC + MIN_GAP_C } ?: FanGraphGeometry.MIN_TEMP_C
        val hi = points.getOrNull(index + 1)?.let { it.tempC - MIN_GAP_C } ?: FanGraphGeometry.MAX_TEMP_C
        // Neighbours closer than twice the gap leave no room, so the point stays put.
        if (lo > hi) return points
        // Drawn at 70 with bias 10, the point is stored at 60.
        val moved = FanCurvePoint(tempC.coerceIn(lo, hi), (percent - bias).coerceIn(0, 100))
        return points.toMutableList().also { it[index] = moved }
    }

    /** The curve without the point at [index], unless that would leave fewer than [MIN_POINTS]. */
    fun removePoint(points: List<FanCurvePoint>, index: Int): List<FanCurvePoint> =
        if (points.size <= MIN_POINTS || index !in points.indices) points else points.filterIndexed { i, _ -> i != index }

    /** The duty the curve gives at [tempC]: linear between points, flat beyond the ends. */
    fun dutyAt(points: List<FanCurvePoint>, tempC: Int): Int {
        if (points.isEmpty()) return 0
        if (tempC <= points.first().tempC) return points.first().percent
        if (tempC >= points.last().tempC) return points.last().percent
        // Always at least 1, since tempC is above the first point here.
        val hi = points.indexOfFirst { it.tempC >= tempC }
        val a = points[hi - 1]
        val b = points[hi]
        // Integer interpolation truncates: between (40, 20) and (55, 40), 50 °C gives 20 + 20 * 10
        // / 15 = 33.
        return a.percent + (b.percent - a.percent) * (tempC - a.tempC) / (b.tempC - a.tempC)
    }

    private fun clamp(tempC: Int, percent: Int) =
        FanCurvePoint(tempC.coerceIn(FanGraphGeometry.MIN_TEMP_C, FanGraphGeometry.MAX_TEMP_C), percent.coerceIn(0, 100))
}
