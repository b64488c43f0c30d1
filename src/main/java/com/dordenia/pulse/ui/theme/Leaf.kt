package com.dordenia.pulse.ui.theme

/**
 * One falling leaf: its position, size, fall and sway, rotation, [tint] and
 * [alpha].
 */
private class Leaf(
    val x: Float,
    val size: Float,
    val fall: Float,
    val swayAmp: Float,
    val phase: Float,
    val rot: Float,
    val tint: Float,
    val alpha: Float,
)
