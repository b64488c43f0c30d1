package com.dordenia.pulse.ui.v2

import com.dordenia.pulse.model.FanCurvePoint

/** Tri des paliers par température. */
internal class FanCurveGraphTempComparator : Comparator<FanCurvePoint> { override fun compare(a: FanCurvePoint, b: FanCurvePoint) = compareValues(a.tempC, b.tempC) }
