/*
 * Binds a MainActivity, not the view model, so each Boolean goes unchanged to its
 * setPerAppProfilesEnabled.
 */
package com.dordenia.pulse


internal class SetPerAppProfilesEnabled(target: MainActivity) :
    BoundReference(1, target, MainActivity::class.java, "setPerAppProfilesEnabled", "setPerAppProfilesEnabled(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as MainActivity).setPerAppProfilesEnabled(enabled)
    }
}
