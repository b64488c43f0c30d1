/*
 * Binds a TunerViewModel so invoking this with an RgbStick passes that stick unchanged to
 * setRgbManualTarget; the one-parameter function type matches the leading 1 given to
 * BoundReference.
 */
package com.dordenia.pulse

import com.dordenia.pulse.model.RgbStick
import com.dordenia.pulse.ui.TunerViewModel

internal class SetRgbManualTarget(target: TunerViewModel) :
    BoundReference(1, target, TunerViewModel::class.java, "setRgbManualTarget", "setRgbManualTarget(Lcom/dordenia/pulse/model/RgbStick;)V", 0),
    (RgbStick) -> Unit {
    override fun invoke(stick: RgbStick) {
        (receiver as TunerViewModel).setRgbManualTarget(stick)
    }
}
