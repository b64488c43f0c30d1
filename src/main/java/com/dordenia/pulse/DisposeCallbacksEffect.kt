/*
 * Clears the activity's shoulder-button and page-key callbacks when the owning Compose disposable
 * effect leaves composition.
 */
package com.dordenia.pulse

import androidx.compose.runtime.DisposableEffectResult

internal class DisposeCallbacksEffect(
    private val activity: MainActivity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.onShoulderButton = null
        activity.onPageKey = null
    }
}
