package com.dordenia.pulse.ui.theme

/** One node of the HUD network: a base position, a small Lissajous drift, and whether it emits. */
internal class HudNode(
    val x: Float,            // base x
    val y: Float,            // base y
    val ampX: Float,         // drift amplitude
    val ampY: Float,
    val phaseX: Float,
    val phaseY: Float,
    val freqX: Int,          // Lissajous frequency
    val freqY: Int,
    val emitter: Boolean,    // sends out pulses
    val emitSpeed: Int,
    val emitPhase: Float,
)
