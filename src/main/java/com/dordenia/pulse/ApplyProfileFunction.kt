/*
 * Binds TunerViewModel.applyProfile to one view model as a Function1, so a PerformanceProfile can
 * be handed to that model through a plain lambda type.
 */
package com.dordenia.pulse

import com.dordenia.pulse.model.PerformanceProfile
import com.dordenia.pulse.ui.TunerViewModel

private class ApplyProfileFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    TunerViewModel::class.java,
    "applyProfile",
    "applyProfile(Lcom/dordenia/pulse/model/PerformanceProfile;)V",
    0
), Function1<PerformanceProfile, Unit> {
    override fun invoke(p1: PerformanceProfile) {
        (receiver as TunerViewModel).applyProfile(p1)
    }
}
