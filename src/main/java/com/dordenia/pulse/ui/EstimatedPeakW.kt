package com.dordenia.pulse.ui

import com.dordenia.pulse.data.PowerEstimator
import com.dordenia.pulse.data.PowerModel
import com.dordenia.pulse.model.TunerState

/**
 * Estimated power draw in watts = a nominal-peak estimate × the live relative power index. Uses the
 * learned nominal peak when it is above 1W, otherwise a 20W fallback. The relative index prefers the
 * [PowerModel] when it has a split and falls back to [PowerEstimator]. Null when no relative index is
 * available.
 */
internal fun estimatedPeakW(state: TunerState, learned: Float, model: PowerModel?): Float? {
    val nominalPeakW = if (learned > 1f) learned else 20f
    // A model without a split is skipped, so the estimator decides; null from both yields a null
    // result.
    val rel = model?.takeIf { it.hasSplit() }?.relativeIndex(state.policies, state.currentValues)
        ?: PowerEstimator.relativeIndex(state.policies, state.currentValues)
    // Example: learned 0.8 falls back to 20W, so a relative index of 0.5 gives 10W.
    return rel?.let { nominalPeakW * it }
}
