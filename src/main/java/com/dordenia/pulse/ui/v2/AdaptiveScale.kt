package com.dordenia.pulse.ui.v2

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.dordenia.pulse.model.UiScale

/**
 * Wraps a whole screen so that smaller layouts render every dp-sized element proportionally
 * smaller while text keeps the user's font scale.
 */
@Composable
fun AdaptiveUiScale(content: @Composable () -> Unit) {
    // Measures the available space with BoxWithConstraints and scales the
    // density down when UiScale reports a factor below 1; otherwise the
    // content is shown unchanged.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Recomputed whenever the constraints change, so rotation or window resizing re-picks the
        // factor.
        val factor = UiScale.factor(maxWidth, maxHeight)
        if (factor >= 1f) {
            content()
        } else {
            // Scaling density shrinks both dp and sp, because sp is derived from density ×
            // fontScale; fontScale is carried over so only the layout factor changes.
            val base = LocalDensity.current
            CompositionLocalProvider(
                LocalDensity provides Density(
                    density = base.density * factor,
                    fontScale = base.fontScale,
                ),
            ) {
                content()
            }
        }
    }
}
