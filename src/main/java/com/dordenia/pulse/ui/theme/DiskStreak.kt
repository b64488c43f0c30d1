package com.dordenia.pulse.ui.theme

/**
 * One streak of the disk: an arc drifting around the rim at its own radius
 * and speed.
 */
internal class DiskStreak(
    val radiusFrac: Float,
    val baseAngle: Float,
    val arcLen: Float,
    val speed: Float,
    val width: Float,
    val alpha: Float,
)
