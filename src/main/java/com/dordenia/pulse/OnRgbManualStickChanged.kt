/*
 * Binds a MainActivity and forwards the stick, index and value of each call, in that order and
 * unchanged, to its onRgbManualStickChanged; the leading 3 matches the three parameters.
 */
package com.dordenia.pulse

import com.dordenia.pulse.model.RgbStick

internal class OnRgbManualStickChanged(target: MainActivity) :
    BoundReference(3, target, MainActivity::class.java, "onRgbManualStickChanged", "onRgbManualStickChanged(Lcom/dordenia/pulse/model/RgbStick;IF)V", 0),
    (RgbStick, Int, Float) -> Unit {
    override fun invoke(stick: RgbStick, index: Int, value: Float) {
        (receiver as MainActivity).onRgbManualStickChanged(stick, index, value)
    }
}
