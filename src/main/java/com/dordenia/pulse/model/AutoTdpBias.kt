package com.dordenia.pulse.model

/** How AutoTDP trades power for frame-time headroom; [label] is shown, the name is stored. */
enum class AutoTdpBias(val label: String) {
    /**
     * The constant name is what is stored; renaming one breaks saved settings, while labels can
     * change freely.
     */
    EFFICIENT("Efficient"),
    BALANCED("Balanced"),
    PERFORMANCE("Performance"),
}
