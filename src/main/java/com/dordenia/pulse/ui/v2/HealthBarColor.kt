package com.dordenia.pulse.ui.v2

import androidx.compose.ui.graphics.Color

/** Couleur de la barre de santé : toujours la même couleur, quelle que soit la valeur reçue. */
internal class HealthBarColor(private val color: Color) : (Float) -> Color {
    /**
     * The reading is ignored, so the bar keeps the color given at construction for every value.
     */
    override fun invoke(it: Float) = color   // paramètre inutilisé
}
