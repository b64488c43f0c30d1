/*
 * Binds a TunerViewModel and forwards each Boolean show flag to its setQuickAccessShowHandle, so
 * callers can toggle the handle through a plain function.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.TunerViewModel

internal class SetQuickAccessShowHandle(target: TunerViewModel) :
    BoundReference(1, target, TunerViewModel::class.java, "setQuickAccessShowHandle", "setQuickAccessShowHandle(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        (receiver as TunerViewModel).setQuickAccessShowHandle(show)
    }
}
