package com.dordenia.pulse.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.dordenia.pulse.R

/**
 * Registers the four bundled weights so a style that picks this family resolves Regular through
 * Bold to real font files rather than synthesized weights.
 */
val ChakraPetch = FontFamily(
    Font(R.font.chakra_petch_regular, FontWeight.Normal),
    Font(R.font.chakra_petch_medium, FontWeight.Medium),
    Font(R.font.chakra_petch_semibold, FontWeight.SemiBold),
    Font(R.font.chakra_petch_bold, FontWeight.Bold),
)

/** Type scale for the active style: display, title, body and label families and
 *  weights come from [s]. */
fun pulseTypography(s: PulseStyle): Typography {
    // Michroma gets a fixed tracking; other label faces scale their tracking
    // down, capped at 0.16em.
    val labelTrack = if (s.label == Michroma) 0.12f else (s.labelTracking * 0.6f).coerceAtMost(0.16f)
    // Only headlineMedium, headlineSmall and titleLarge use this weight; headlineLarge keeps the
    // style's own titleWeight either way.
    val headW = if (s.eclipse) FontWeight.Light else FontWeight.SemiBold // eclipse heads stay delicate
    // Example for labels: with a non-Michroma face and labelTracking 0.2, tracking is 0.2 × 0.6 =
    // 0.12em; at 0.3 it would be 0.18em, capped to 0.16em.
    return Typography(
        // Display numerics — the style's display face and weight.
        displayLarge = TextStyle(fontSize = 40.sp, fontWeight = s.displayWeight, fontFamily = s.display, letterSpacing = 0.02.em),
        displayMedium = TextStyle(fontSize = 32.sp, fontWeight = s.displayWeight, fontFamily = s.display, letterSpacing = 0.02.em),
        displaySmall = TextStyle(fontSize = 28.sp, fontWeight = s.displayWeight, fontFamily = s.display, letterSpacing = 0.02.em),
        // Headlines and titles in the title face.
        headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = s.titleWeight, fontFamily = s.title, letterSpacing = 0.01.em),
        headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = headW, fontFamily = s.title, letterSpacing = 0.01.em),
        headlineSmall = TextStyle(fontSize = 22.sp, fontWeight = headW, fontFamily = s.title, letterSpacing = 0.01.em),
        titleLarge = TextStyle(fontSize = 20.sp, fontWeight = headW, fontFamily = s.title, letterSpacing = 0.01.em),
        // Smaller titles use the body face at SemiBold.
        titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.body, letterSpacing = 0.em),
        titleSmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.body, letterSpacing = 0.em),
        bodyLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = s.body, letterSpacing = 0.em),
        bodyMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = s.body, letterSpacing = 0.em),
        bodySmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = s.body, letterSpacing = 0.em),
        labelLarge = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.body, letterSpacing = 0.02.em),
        // Tracked micro-labels in the label face.
        labelMedium = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.label, letterSpacing = labelTrack.em),
        labelSmall = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = s.label, letterSpacing = labelTrack.em),
    )
}
