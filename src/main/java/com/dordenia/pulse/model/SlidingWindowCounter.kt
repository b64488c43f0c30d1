package com.dordenia.pulse.model

/** Counts `true` events across the last [window] observations. [update]
 *  returns the count including the current observation. */
class SlidingWindowCounter(private val window: Int) {
    private val buf = BooleanArray(window)
    private var idx = 0
    private var count = 0

    fun update(event: Boolean): Int {
        // The slot being overwritten ages out of the window.
        if (buf[idx]) count--
        buf[idx] = event
        // With window 3, the events true, true, false, true return 1, 2, 2, 2, since the first
        // true ages out.
        if (event) count++
        idx = (idx + 1) % window
        return count
    }

    /**
     * Leaves idx where it is, which is harmless because every slot now reads false.
     */
    fun clear() { buf.fill(false); count = 0 }
}
