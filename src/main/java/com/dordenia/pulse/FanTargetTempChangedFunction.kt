package com.dordenia.pulse


/**
 * Bound reference to onFanTargetTempChanged; the receiver is cast to MainActivity on every invoke
 * call.
 */
internal class FanTargetTempChangedFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    MainActivity::class.java,
    "onFanTargetTempChanged",
    "onFanTargetTempChanged(I)V",
    0
), Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        (receiver as MainActivity).onFanTargetTempChanged(p1)
    }
}
