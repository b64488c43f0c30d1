package com.dordenia.pulse.model

/**
 * Tracks whether the panel surface is open, and keeps reporting it as active
 * for a short grace period after it was closed.
 */
class PanelPause {
    @Volatile private var open = false
    @Volatile private var closedAtMs = Long.MIN_VALUE

    fun opened() { open = true }

    fun closed(nowMs: Long) {
        // The grace period starts only on a transition from open, so repeated closed calls do not
        // extend it.
        if (open) closedAtMs = nowMs
        open = false
    }

    /**
     * True while the panel is open, and for [GRACE_MS] after [closed] was
     * called on an open panel.
     */
    fun active(nowMs: Long): Boolean {
        if (open) return true
        if (closedAtMs == Long.MIN_VALUE) return false
        val since = nowMs - closedAtMs
        // A clock reading earlier than the close time gives a negative interval, which counts as
        // inactive.
        return since in 0..<GRACE_MS
    }

    companion object {
        const val GRACE_MS = 2500L
    }
}
