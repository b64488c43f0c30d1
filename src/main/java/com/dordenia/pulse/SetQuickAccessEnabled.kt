/*
 * Binds a MainActivity so each Boolean passed to invoke is handed unchanged to its
 * setQuickAccessEnabled method.
 */
package com.dordenia.pulse


internal class SetQuickAccessEnabled(target: MainActivity) :
    BoundReference(1, target, MainActivity::class.java, "setQuickAccessEnabled", "setQuickAccessEnabled(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as MainActivity).setQuickAccessEnabled(enabled)
    }
}
