/*
 * Orders fan curve points by tempC alone; points with equal temperatures compare as equal.
 */
package com.dordenia.pulse.ui.v2

import com.dordenia.pulse.model.FanCurvePoint

private class CustomFanTempComparator : Comparator<FanCurvePoint> { override fun compare(a: FanCurvePoint, b: FanCurvePoint) = compareValues(a.tempC, b.tempC) }
