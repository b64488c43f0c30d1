package com.dordenia.pulse.model

/** The custom fan curve: duty percent by temperature, points ordered by temperature. */
data class FanCurve(val points: List<FanCurvePoint>) {

    /** The curve with every point's percent moved by [bias], kept within 0..100. */
    fun shiftedBy(bias: Int): FanCurve =
        FanCurve(points.map { it.copy(percent = (it.percent + bias).coerceIn(0, 100)) })

    /** Stored form: `temp:percent` pairs joined by commas. */
    fun encode(): String = points.joinToString(",") { "${it.tempC}:${it.percent}" }

    companion object {
        /**
         * Used whenever the stored curve is null, malformed or has fewer than two points.
         */
        val DEFAULT = FanCurve(
            listOf(FanCurvePoint(40, 20), FanCurvePoint(55, 40), FanCurvePoint(70, 70), FanCurvePoint(85, 100)),
        )

        /** The stored curve; null, unreadable or fewer than two points give [DEFAULT]. */
        fun parse(raw: String?): FanCurve {
            // One malformed pair returns DEFAULT for the whole curve: "40:20,55" gives DEFAULT.
            val points = raw?.split(',')?.map { pair ->
                val (t, p) = pair.split(':').takeIf { it.size == 2 } ?: return DEFAULT
                FanCurvePoint(t.trim().toIntOrNull() ?: return DEFAULT, p.trim().toIntOrNull() ?: return DEFAULT)
            } ?: return DEFAULT
            // Points are sorted by temperature whatever the stored order; percents are not clamped
            // here.
            return if (points.size < 2) DEFAULT else FanCurve(points.sortedBy { it.tempC })
        }
    }
}
