package com.dordenia.pulse.ui.theme

import androidx.compose.ui.graphics.Color

/** A raw theme color palette. */
internal class PulsePalette(
    val void: Color,
    val deep: Color,
    val surface: Color,
    val surfaceHi: Color,
    val surfaceHi2: Color,
    val line: Color,
    val primary: Color,
    val primaryDeep: Color,
    val secondary: Color,
    val tertiary: Color,
    val tertiaryDeep: Color,
    val ink: Color,
    val inkDim: Color,
    val inkFaint: Color,
    val onAccent: Color,
)
