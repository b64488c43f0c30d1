/*
 * Binds TunerViewModel.setGpuFloorPercent to one view model as an Int callback, in the same way as
 * the CPU floor setter; the value passes through unchecked.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.TunerViewModel

private class SetGpuFloorPercentFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    TunerViewModel::class.java,
    "setGpuFloorPercent",
    "setGpuFloorPercent(I)V",
    0
), Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        (receiver as TunerViewModel).setGpuFloorPercent(p1)
    }
}
