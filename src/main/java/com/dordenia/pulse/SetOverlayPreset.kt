/*
 * Binds a TunerViewModel so invoking this one-argument function passes the OverlayPreset straight
 * to setOverlayPreset, letting the action be stored and handed around as a value.
 */
package com.dordenia.pulse

import com.dordenia.pulse.model.OverlayPreset
import com.dordenia.pulse.ui.TunerViewModel

internal class SetOverlayPreset(target: TunerViewModel) :
    BoundReference(1, target, TunerViewModel::class.java, "setOverlayPreset", "setOverlayPreset(Lcom/dordenia/pulse/model/OverlayPreset;)V", 0),
    (OverlayPreset) -> Unit {
    override fun invoke(preset: OverlayPreset) {
        (receiver as TunerViewModel).setOverlayPreset(preset)
    }
}
