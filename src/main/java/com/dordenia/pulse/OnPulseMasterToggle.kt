/*
 * Binds a MainActivity so each invocation with a Boolean forwards that flag unchanged to its
 * onPulseMasterToggle.
 */
package com.dordenia.pulse


internal class OnPulseMasterToggle(target: MainActivity) :
    BoundReference(1, target, MainActivity::class.java, "onPulseMasterToggle", "onPulseMasterToggle(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as MainActivity).onPulseMasterToggle(enabled)
    }
}
