package com.dordenia.pulse.ui

/** Sets the refresh rate through the view model's refresh rate controller. */
class RefreshRateSetter(private val viewModel: TunerViewModel, private val hz: Int) {
    /**
     * Runs the controller call on each invocation; the rate is fixed when the setter is built.
     */
    operator fun invoke() = viewModel.refreshRateController.setRate(hz)
}
