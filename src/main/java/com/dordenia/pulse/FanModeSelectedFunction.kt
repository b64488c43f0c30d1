/*
 * Binds MainActivity.onFanModeSelected to one activity as an Int callback that forwards its
 * argument unchanged on each invoke.
 */
package com.dordenia.pulse


internal class FanModeSelectedFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    MainActivity::class.java,
    "onFanModeSelected",
    "onFanModeSelected(I)V",
    0
), Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        (receiver as MainActivity).onFanModeSelected(p1)
    }
}
