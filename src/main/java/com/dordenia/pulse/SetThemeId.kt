/*
 * Binds a TunerViewModel so invoking this with a PulseThemeId hands it unchanged to setThemeId,
 * letting the theme choice travel as a plain function value.
 */
package com.dordenia.pulse

import com.dordenia.pulse.model.PulseThemeId
import com.dordenia.pulse.ui.TunerViewModel

internal class SetThemeId(target: TunerViewModel) :
    BoundReference(1, target, TunerViewModel::class.java, "setThemeId", "setThemeId(Lcom/dordenia/pulse/model/PulseThemeId;)V", 0),
    (PulseThemeId) -> Unit {
    override fun invoke(themeId: PulseThemeId) {
        (receiver as TunerViewModel).setThemeId(themeId)
    }
}
