/*
 * Binds the two-argument TunerViewModel.setPolicyValue to one view model as a Function2; the arity
 * of 2 and the descriptor list CpuPolicyInfo, then Int, in the same order as invoke.
 */
package com.dordenia.pulse

import com.dordenia.pulse.model.CpuPolicyInfo
import com.dordenia.pulse.ui.TunerViewModel

private class SetPolicyValueFunction(
    receiver: Any,
) : BoundReference(
    2,
    receiver,
    TunerViewModel::class.java,
    "setPolicyValue",
    "setPolicyValue(Lcom/dordenia/pulse/model/CpuPolicyInfo;I)V",
    0
), Function2<CpuPolicyInfo, Int, Unit> {
    override fun invoke(p1: CpuPolicyInfo, p2: Int) {
        (receiver as TunerViewModel).setPolicyValue(p1, p2)
    }
}
