/*
 * Binds a TunerViewModel and forwards each Int opacity to its setOverlayOpacity unchanged; no
 * range check happens here.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.TunerViewModel

internal class SetOverlayOpacity(target: TunerViewModel) :
    BoundReference(1, target, TunerViewModel::class.java, "setOverlayOpacity", "setOverlayOpacity(I)V", 0),
    (Int) -> Unit {
    override fun invoke(opacity: Int) {
        (receiver as TunerViewModel).setOverlayOpacity(opacity)
    }
}
