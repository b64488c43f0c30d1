package com.dordenia.pulse.model

/** The overlay size in percent; Detailed and Full keep their own, Compact is fixed. */
object OverlayScale {
    const val MIN = 60
    const val MAX = 160

    fun clamp(percent: Int): Int = percent.coerceIn(MIN, MAX)

    fun of(preset: OverlayPreset, scaleDetailed: Int, scaleFull: Int): Int = when (preset) {
        // Compact ignores both stored scales and always draws at 100 %. The others are held to
        // 60..160.
        OverlayPreset.COMPACT -> 100
        OverlayPreset.DETAILED -> clamp(scaleDetailed)
        OverlayPreset.FULL -> clamp(scaleFull)
    }
}
