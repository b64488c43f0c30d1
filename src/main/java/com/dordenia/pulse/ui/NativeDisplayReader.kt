package com.dordenia.pulse.ui

import com.dordenia.pulse.data.DisplayController

/** Reads the native display spec. */
class NativeDisplayReader(private val viewModel: TunerViewModel) {
    /**
     * Each call reads afresh through the controller; nothing is cached here.
     */
    operator fun invoke() = viewModel.displayController.readNative()
}
