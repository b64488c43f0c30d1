/*
 * Binds a TunerViewModel and forwards each call's OverlayElement and visibility flag, in that
 * order, to setOverlayElement; the leading 2 matches the two parameters of the function type.
 */
package com.dordenia.pulse

import com.dordenia.pulse.model.OverlayElement
import com.dordenia.pulse.ui.TunerViewModel

internal class SetOverlayElement(target: TunerViewModel) :
    BoundReference(2, target, TunerViewModel::class.java, "setOverlayElement", "setOverlayElement(Lcom/dordenia/pulse/model/OverlayElement;Z)V", 0),
    (OverlayElement, Boolean) -> Unit {
    override fun invoke(element: OverlayElement, visible: Boolean) {
        (receiver as TunerViewModel).setOverlayElement(element, visible)
    }
}
