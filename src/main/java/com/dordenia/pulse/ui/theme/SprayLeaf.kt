package com.dordenia.pulse.ui.theme

/**
 * One leaf of the spray, cycling over [duration] offset by [phase], with its
 * own [size], [tint] and [alpha].
 */
private class SprayLeaf(
    val duration: Float,
    val phase: Float,
    val size: Float,
    val tint: Float,
    val alpha: Float,
)
