package com.dordenia.pulse.model

/** The overlay layouts; [elements] are what a preset shows when no element list is stored. */
enum class OverlayPreset(val label: String, val elements: Set<OverlayElement>) {
    COMPACT("Compact", setOf(OverlayElement.FPS)),
    DETAILED("Detailed", setOf(OverlayElement.FPS, OverlayElement.FPS_TREND, OverlayElement.AUTOTDP)),
    /**
     * Full takes every entry, so a newly added OverlayElement shows in Full by default.
     */
    FULL("Full", OverlayElement.entries.toSet()),
}
