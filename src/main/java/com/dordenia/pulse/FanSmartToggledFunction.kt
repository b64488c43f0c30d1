/*
 * Binds MainActivity.onFanSmartToggled to one activity as a Boolean callback; the Z in the
 * descriptor is the JVM code for boolean.
 */
package com.dordenia.pulse


internal class FanSmartToggledFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    MainActivity::class.java,
    "onFanSmartToggled",
    "onFanSmartToggled(Z)V",
    0
), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (receiver as MainActivity).onFanSmartToggled(p1)
    }
}
