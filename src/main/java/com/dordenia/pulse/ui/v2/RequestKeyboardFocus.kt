package com.dordenia.pulse.ui.v2

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode

/**
 * Requests focus on [current] **only** in keyboard mode. In touch mode,
 * focus is not taken. Exceptions thrown by
 * [FocusRequester.requestFocus] are ignored.
 */
suspend inline fun requestKeyboardFocus(inputMode: InputMode, current: FocusRequester) {
    // Touch mode never requests focus.
    if (inputMode == InputMode.Keyboard) {
        // Any failure from requestFocus is swallowed and never reaches the caller.
        try {
            current.requestFocus()
        } catch (e: Throwable) {
            // A failed focus request is ignored.
        }
    }
}
