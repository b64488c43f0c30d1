package com.dordenia.pulse.ui.v2

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode

/**
 * Demande le focus sur [current] **uniquement** en mode clavier. En mode
 * tactile, on ne prend pas le focus. Les exceptions levées par
 * [FocusRequester.requestFocus] sont ignorées.
 */
suspend inline fun requestKeyboardFocus(inputMode: InputMode, current: FocusRequester) {
    // Touch mode never requests focus.
    if (inputMode == InputMode.Keyboard) {
        // Any failure from requestFocus is swallowed and never reaches the caller.
        try {
            current.requestFocus()
        } catch (e: Throwable) {
            // Échec de la demande de focus ignoré.
        }
    }
}
