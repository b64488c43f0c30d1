/*
 * Binds TunerViewModel.setCpuFloorPercent to one view model as an Int callback; the percent passes
 * through unchanged, with no range check here.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.TunerViewModel

private class SetCpuFloorPercentFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    TunerViewModel::class.java,
    "setCpuFloorPercent",
    "setCpuFloorPercent(I)V",
    0
), Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        (receiver as TunerViewModel).setCpuFloorPercent(p1)
    }
}
