/*
 * Binds a TunerViewModel and forwards each Boolean given to invoke, unchanged, to its
 * setOverlayProfiledAppsOnly method, returning Unit to the caller.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.TunerViewModel

internal class SetOverlayProfiledAppsOnly(target: TunerViewModel) :
    BoundReference(1, target, TunerViewModel::class.java, "setOverlayProfiledAppsOnly", "setOverlayProfiledAppsOnly(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as TunerViewModel).setOverlayProfiledAppsOnly(enabled)
    }
}
