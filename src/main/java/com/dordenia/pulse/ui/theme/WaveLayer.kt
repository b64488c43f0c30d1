package com.dordenia.pulse.ui.theme

/**
 * One rim-wave curve built from three components, each with its own phase and
 * angular speed. [jitter] is this layer's wobble amplitude.
 */
private class WaveLayer(
    val phase1: Float,
    val phase2: Float,
    val phase3: Float,
    val omega1: Float,
    val omega2: Float,
    val omega3: Float,
    val jitter: Float,
)
