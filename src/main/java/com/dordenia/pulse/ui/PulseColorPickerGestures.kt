package com.dordenia.pulse.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * The gesture loop of the colour well: every change it reads is consumed and picked from its
 * position, and the pick is committed once the pointer that went down is lifted or gone.
 */
internal suspend fun AwaitPointerEventScope.pulseColorPickerGestures(
    latestOnHue: State<(Float) -> Unit>,
    latestOnBrightness: State<(Float) -> Unit>,
    latestOnCommit: State<() -> Unit>,
) {
    // Accepts a down that another handler already consumed, so the well still starts a pick.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    pickFromPosition(down.position, size.width, size.height, latestOnHue.value, latestOnBrightness.value)
    while (true) {
        val event = awaitPointerEvent()
        // Only the pointer that started the gesture drives it; other fingers are ignored.
        val change = event.changes.firstOrNull { it.id == down.id }
        // The pointer that went down is gone or no longer pressed: the drag is over.
        if (change == null || !change.pressed) {
            // Commit fires exactly once per gesture, after the last live pick.
            latestOnCommit.value()
            return
        }
        change.consume()
        pickFromPosition(change.position, size.width, size.height, latestOnHue.value, latestOnBrightness.value)
    }
}
