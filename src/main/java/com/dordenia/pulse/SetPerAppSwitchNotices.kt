/*
 * Binds a TunerViewModel so each Boolean passed to invoke reaches its setPerAppSwitchNotices
 * unchanged, with the call returning nothing.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.TunerViewModel

internal class SetPerAppSwitchNotices(target: TunerViewModel) :
    BoundReference(1, target, TunerViewModel::class.java, "setPerAppSwitchNotices", "setPerAppSwitchNotices(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as TunerViewModel).setPerAppSwitchNotices(enabled)
    }
}
