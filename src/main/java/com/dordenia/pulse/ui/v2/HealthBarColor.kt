package com.dordenia.pulse.ui.v2

import androidx.compose.ui.graphics.Color

/** The health bar's colour: always the same colour, whatever value it is given. */
internal class HealthBarColor(private val color: Color) : (Float) -> Color {
    /**
     * The reading is ignored, so the bar keeps the color given at construction for every value.
     */
    override fun invoke(reading: Float) = color   // parameter unused
}
