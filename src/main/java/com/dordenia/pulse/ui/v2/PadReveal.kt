package com.dordenia.pulse.ui.v2

import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Keep a measured tab strip fully visible inside the content viewport. Returns 0
 * when it already lies within the range or spans both of its edges, otherwise the
 * signed scroll delta to the nearer edge.
 */
object PadReveal {
    val BOTTOM = 56.dp

    val TOP = 16.dp

    fun distance(
        offset: Float,
        size: Float,
        container: Float,
        top: Float,
        bottom: Float,
    ): Float {
        // The insets only apply when the item fits between them.
        val fitsWithInsets = size + top + bottom <= container
        // Without room for both insets the full container bounds are used instead.
        val lo = if (fitsWithInsets) top else 0f
        val hi = if (fitsWithInsets) container - bottom else container
        val tooSoonBy = offset - lo
        val tooLateBy = offset + size - hi
        return when {
            tooSoonBy >= 0f && tooLateBy <= 0f -> 0f
            // An item longer than the window spans both edges; any scroll would hide one end, so
            // none is made.
            tooSoonBy < 0f && tooLateBy > 0f -> 0f
            // Ties go to the bottom edge, so a positive delta scrolls down.
            abs(tooSoonBy) < abs(tooLateBy) -> tooSoonBy
            else -> tooLateBy
        }
    }
}
