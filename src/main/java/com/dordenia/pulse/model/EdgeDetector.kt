package com.dordenia.pulse.model

/** Derives a [DiagEdge] from level transitions (rising when the level turns active, falling when it turns inactive). */
class EdgeDetector {
    private var firing = false
    /** @return the transition for this observation, or null if the level didn't change. */
    fun update(active: Boolean): DiagEdge? {
        // Repeated observations at the same level yield null; the initial level is inactive, so a
        // first inactive call reports nothing.
        if (active == firing) return null
        firing = active
        return if (active) DiagEdge.RISING else DiagEdge.FALLING
    }
}
