/*
 * Binds TunerViewModel.setGovernor to one view model as a GovernorOption callback; the descriptor
 * spells out GovernorOption's full package path, which matches the import.
 */
package com.dordenia.pulse

import com.dordenia.pulse.data.GovernorOption
import com.dordenia.pulse.ui.TunerViewModel

private class SetGovernorFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    TunerViewModel::class.java,
    "setGovernor",
    "setGovernor(Lcom/dordenia/pulse/data/GovernorOption;)V",
    0
), Function1<GovernorOption, Unit> {
    override fun invoke(p1: GovernorOption) {
        (receiver as TunerViewModel).setGovernor(p1)
    }
}
