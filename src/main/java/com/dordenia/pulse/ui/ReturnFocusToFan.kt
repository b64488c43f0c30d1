package com.dordenia.pulse.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * Consumes a one-shot flag: focus is requested at most once per time the flag is set.
 */
fun returnFocusToFan(
    returnFocusPending: MutableState<Boolean>,
    fanEditFocus: FocusRequester
) {
    if (returnFocusPending.value) {
        // Requesting focus can fail while the target is not attached; ignore that.
        runCatching { fanEditFocus.requestFocus() }
        // Cleared even if the request failed, so no retry happens.
        returnFocusPending.value = false
    }
}
