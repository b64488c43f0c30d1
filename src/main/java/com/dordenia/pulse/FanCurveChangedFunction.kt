/*
 * Binds MainActivity.onFanCurveChanged to one activity as a FanCurve callback; the descriptor
 * string names the same parameter type and void return as invoke.
 */
package com.dordenia.pulse

import com.dordenia.pulse.model.FanCurve

internal class FanCurveChangedFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    MainActivity::class.java,
    "onFanCurveChanged",
    "onFanCurveChanged(Lcom/dordenia/pulse/model/FanCurve;)V",
    0
), Function1<FanCurve, Unit> {
    override fun invoke(p1: FanCurve) {
        (receiver as MainActivity).onFanCurveChanged(p1)
    }
}
