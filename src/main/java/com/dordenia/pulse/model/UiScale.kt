package com.dordenia.pulse.model

import androidx.compose.ui.unit.Dp

/** Shrink factor for screens smaller than the layout was drawn for; 1 means no scaling. */
object UiScale {
    /** The landscape handheld window the layouts are sized for. */
    const val DESIGN_WIDTH_DP = 800f
    const val DESIGN_HEIGHT_DP = 440f
    const val MIN_FACTOR = 0.6f

    fun factor(maxWidth: Dp, maxHeight: Dp): Float {
        val w = maxWidth.value / DESIGN_WIDTH_DP
        val h = maxHeight.value / DESIGN_HEIGHT_DP
        // An 800×352 window gives min(1, 1.0, 0.8) = 0.8. The factor never rises above 1 or falls
        // below 0.6.
        return minOf(1f, w, h).coerceAtLeast(MIN_FACTOR)
    }
}
