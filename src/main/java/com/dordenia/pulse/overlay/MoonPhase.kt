package com.dordenia.pulse.overlay

/** The moon shape for a temperature glance: [ellipse] is the terminator's half-axis,
 *  [gibbous] = the lit part is the larger one. */
internal data class MoonPhase(val ellipse: Float, val gibbous: Boolean)
