/*
 * Shared palette of opaque ARGB Compose colors. The surfaces step from darkest to lightest, and
 * cyan, amber and red come with deeper variants.
 */
package com.dordenia.pulse.ui.theme

import androidx.compose.ui.graphics.Color

val PulseVoid = Color(0xFF04070D)
val PulseDeep = Color(0xFF070D18)
val PulseSurface = Color(0xFF0B1320)
val PulseSurfaceHi = Color(0xFF111C2E)
val PulseSurfaceHi2 = Color(0xFF16243A)
val PulseLine = Color(0xFF1E3147)

val PulseCyan = Color(0xFF3DF0E0)
val PulseCyanDim = Color(0xFF1D8C87)
val PulseCyanDeep = Color(0xFF06322F)

val PulseAmber = Color(0xFFFFB648)
val PulseAmberDeep = Color(0xFF3A2A0C)

val PulseSignal = Color(0xFF62FFB8)

val PulseRed = Color(0xFFFF5D6C)
val PulseRedDeep = Color(0xFF3A1116)

/**
 * Three light tones stepping down in brightness.
 */
val PulseInk = Color(0xFFDFF6F4)
val PulseInkDim = Color(0xFF8DA6AD)
val PulseInkFaint = Color(0xFF5C737B)
/**
 * Near-black, the darkest of the non-surface colors.
 */
val PulseOnSignal = Color(0xFF04110D)
