package com.dordenia.pulse

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to MainActivity.setPerAppProfilesEnabled; name and signature must match that
 * method exactly.
 */
internal class SetPerAppProfilesEnabled(target: MainActivity) :
    FunctionReferenceImpl(1, target, MainActivity::class.java, "setPerAppProfilesEnabled", "setPerAppProfilesEnabled(Z)V", 0),
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as MainActivity).setPerAppProfilesEnabled(enabled)
    }
}
