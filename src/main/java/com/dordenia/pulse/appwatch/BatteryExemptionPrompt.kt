package com.dordenia.pulse.appwatch

/**
 * Once-prompt policy for battery-optimization exemption: prompt only while the master switch is on,
 * the app is not yet exempt, and the user has not been asked before.
 */
object BatteryExemptionPrompt {
    /**
     * All three must hold, so once asked, the prompt never repeats even if exemption is later
     * revoked.
     */
    fun shouldPrompt(masterEnabled: Boolean, isExempt: Boolean, alreadyAsked: Boolean): Boolean =
        masterEnabled && !isExempt && !alreadyAsked
}
