package com.dordenia.pulse.ui

import com.dordenia.pulse.data.DisplayController

/** Applies a resolution scale percentage to the given native display spec. */
class ResolutionScaleSetter(
    private val viewModel: TunerViewModel,
    private val nativeSpec: DisplayController.DisplaySpec,
    private val percent: Int
) {
    /**
     * The scale is applied relative to the native spec captured at construction, not the current
     * display.
     */
    operator fun invoke() = viewModel.displayController.applyScale(nativeSpec, percent)
}
