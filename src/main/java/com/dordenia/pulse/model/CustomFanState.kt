package com.dordenia.pulse.model

/** State for the curve-driven fan loop's switch-on hysteresis (see CustomFanGate). */
data class CustomFanState(
    val active: Boolean = false,
    val idleTicks: Int = 0,
)
