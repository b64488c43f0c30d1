/*
 * Binds TunerViewModel.refreshSystemControls to one view model as a no-argument action; an arity
 * of 0 matches invoke, which takes no arguments and returns nothing.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.TunerViewModel

private class RefreshSystemControlsAction(
    receiver: Any,
) : BoundReference(
    0,
    receiver,
    TunerViewModel::class.java,
    "refreshSystemControls",
    "refreshSystemControls()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as TunerViewModel).refreshSystemControls()
    }
}
