/*
 * Binds DevicePageState.onKey to one page state as an Int-to-Boolean function; invoke returns
 * onKey's result unchanged.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.v2.DevicePageState

internal class DevicePageOnKeyFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    DevicePageState::class.java,
    "onKey",
    "onKey(I)Z",
    0
), Function1<Int, Boolean> {
    override fun invoke(p1: Int): Boolean = (receiver as DevicePageState).onKey(p1)
}
