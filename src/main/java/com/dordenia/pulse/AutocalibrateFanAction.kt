/*
 * Binds MainActivity.onAutocalibrateFan to one activity as a no-argument action; the receiver must
 * be a MainActivity or invoke throws ClassCastException.
 */
package com.dordenia.pulse


internal class AutocalibrateFanAction(
    receiver: Any,
) : BoundReference(
    0,
    receiver,
    MainActivity::class.java,
    "onAutocalibrateFan",
    "onAutocalibrateFan()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MainActivity).onAutocalibrateFan()
    }
}
