/*
 * Binds TunerViewModel.setRefreshRate to one view model as an Int callback; the rate is forwarded
 * as given, without validation here.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.TunerViewModel

private class SetRefreshRateFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    TunerViewModel::class.java,
    "setRefreshRate",
    "setRefreshRate(I)V",
    0
), Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        (receiver as TunerViewModel).setRefreshRate(p1)
    }
}
