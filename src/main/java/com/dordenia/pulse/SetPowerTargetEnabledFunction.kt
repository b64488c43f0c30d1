/*
 * Binds TunerViewModel.setPowerTargetEnabled to one view model as a Boolean callback; invoke
 * forwards the flag unchanged, and the receiver must be a TunerViewModel.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.TunerViewModel

private class SetPowerTargetEnabledFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    TunerViewModel::class.java,
    "setPowerTargetEnabled",
    "setPowerTargetEnabled(Z)V",
    0
), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (receiver as TunerViewModel).setPowerTargetEnabled(p1)
    }
}
