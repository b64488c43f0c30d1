/*
 * Binds a TunerViewModel so invoking this () -> Unit calls its captureQuickAccessCombo, letting
 * callers hold the action as a value.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.TunerViewModel

internal class CaptureQuickAccessCombo(target: TunerViewModel) :
    BoundReference(0, target, TunerViewModel::class.java, "captureQuickAccessCombo", "captureQuickAccessCombo()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as TunerViewModel).captureQuickAccessCombo()
    }
}
