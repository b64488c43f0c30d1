package com.dordenia.pulse.model

/** Transition edge for an event rule. */
enum class DiagEdge { RISING, FALLING }
