/*
 * Binds MainActivity.onFanBiasChanged to one activity as an Int callback; invoke forwards the
 * value unchanged and returns nothing.
 */
package com.dordenia.pulse


internal class FanBiasChangedFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    MainActivity::class.java,
    "onFanBiasChanged",
    "onFanBiasChanged(I)V",
    0
), Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        (receiver as MainActivity).onFanBiasChanged(p1)
    }
}
