/*
 * Binds a MainActivity so each Boolean passed to invoke goes unchanged to its setOverlayEnabled
 * method.
 */
package com.dordenia.pulse


internal class SetOverlayEnabled(target: MainActivity) :
    BoundReference(1, target, MainActivity::class.java, "setOverlayEnabled", "setOverlayEnabled(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as MainActivity).setOverlayEnabled(enabled)
    }
}
