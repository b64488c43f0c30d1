package com.dordenia.pulse.model

/**
 * One point on a fan curve: at temperature tempC the fan runs at percent%.
 */
data class FanCurvePoint(val tempC: Int, val percent: Int)
