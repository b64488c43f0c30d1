/*
 * Binds a TunerViewModel so invoking this () -> Unit calls its clearQuickAccessCombo, with no
 * arguments and no result.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.TunerViewModel

internal class ClearQuickAccessCombo(target: TunerViewModel) :
    BoundReference(0, target, TunerViewModel::class.java, "clearQuickAccessCombo", "clearQuickAccessCombo()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as TunerViewModel).clearQuickAccessCombo()
    }
}
