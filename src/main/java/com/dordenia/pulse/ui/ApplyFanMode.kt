/*
 * Passes a fan mode straight to fanController and returns its Boolean result.
 */
package com.dordenia.pulse.ui

internal suspend fun TunerViewModel.applyFanMode(mode: Int): Boolean =
    fanController.setMode(mode)
