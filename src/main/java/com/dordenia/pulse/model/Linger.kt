package com.dordenia.pulse.model

/**
 * «Linger»: after an event, [update] keeps returning true for [window] more
 * calls without an event; a new event restarts the count.
 */
class Linger(private val window: Int) {
    private var remaining = 0

    fun update(occurred: Boolean): Boolean {
        // Each new event resets the countdown to the full window instead of adding to what is
        // left.
        if (occurred) { remaining = window; return true }
        // With window 2, an event followed by three quiet calls returns true, true, true, false.
        if (remaining > 0) { remaining--; return true }
        return false
    }
}
