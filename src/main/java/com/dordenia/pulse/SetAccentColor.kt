/*
 * Binds a TunerViewModel and forwards each Int color given to invoke, unchanged, to its
 * setAccentColor method.
 */
package com.dordenia.pulse

import com.dordenia.pulse.ui.TunerViewModel

internal class SetAccentColor(target: TunerViewModel) :
    BoundReference(1, target, TunerViewModel::class.java, "setAccentColor", "setAccentColor(I)V", 0),
    (Int) -> Unit {
    override fun invoke(color: Int) {
        (receiver as TunerViewModel).setAccentColor(color)
    }
}
