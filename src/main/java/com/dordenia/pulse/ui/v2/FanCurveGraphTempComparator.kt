package com.dordenia.pulse.ui.v2

import com.dordenia.pulse.model.FanCurvePoint

/** Orders the curve points by temperature. */
internal class FanCurveGraphTempComparator : Comparator<FanCurvePoint> { override fun compare(a: FanCurvePoint, b: FanCurvePoint) = compareValues(a.tempC, b.tempC) }
