/*
 * Binds a MainActivity so calling this one-argument function passes the chosen RgbMode straight to
 * its onRgbModeSelected, returning nothing.
 */
package com.dordenia.pulse

import com.dordenia.pulse.model.RgbMode

internal class OnRgbModeSelected(target: MainActivity) :
    BoundReference(1, target, MainActivity::class.java, "onRgbModeSelected", "onRgbModeSelected(Lcom/dordenia/pulse/model/RgbMode;)V", 0),
    (RgbMode) -> Unit {
    override fun invoke(mode: RgbMode) {
        (receiver as MainActivity).onRgbModeSelected(mode)
    }
}
