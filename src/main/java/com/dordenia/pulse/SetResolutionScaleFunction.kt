/*
 * Binds TunerViewModel.setResolutionScale to one view model as an Int callback; invoke casts the
 * stored receiver and forwards the scale unchanged.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.TunerViewModel

private class SetResolutionScaleFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    TunerViewModel::class.java,
    "setResolutionScale",
    "setResolutionScale(I)V",
    0
), Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        (receiver as TunerViewModel).setResolutionScale(p1)
    }
}
