/*
 * Binds MainActivity.onFanResponseStepChanged to one activity as an Int callback; the arity of 1
 * given to BoundReference matches invoke's single parameter.
 */
package com.dordenia.pulse


internal class FanResponseStepChangedFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    MainActivity::class.java,
    "onFanResponseStepChanged",
    "onFanResponseStepChanged(I)V",
    0
), Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        (receiver as MainActivity).onFanResponseStepChanged(p1)
    }
}
