/*
 * Binds a TunerViewModel so invoking this with an AppColorSource hands it unchanged to
 * setColorSource; the signature string records that single parameter and a void result.
 */
package com.dordenia.pulse

import com.dordenia.pulse.model.AppColorSource
import com.dordenia.pulse.ui.TunerViewModel

internal class SetColorSource(target: TunerViewModel) :
    BoundReference(1, target, TunerViewModel::class.java, "setColorSource", "setColorSource(Lcom/dordenia/pulse/model/AppColorSource;)V", 0),
    (AppColorSource) -> Unit {
    override fun invoke(source: AppColorSource) {
        (receiver as TunerViewModel).setColorSource(source)
    }
}
