/*
 * Builds the app's Compose font families from bundled font resources. Each variable-font family
 * registers one resource several times, and each entry pairs a FontWeight with the same value on
 * the weight axis, so asking for a weight selects a variation instance rather than a separate
 * file. The Saira families also fix the OpenType width axis, where 100 is normal width: 125 and
 * 112 widen the face, 96 and 92 narrow it. Static families map each weight to its own file.
 * SairaThin and SairaEmber build their entries from a list of ints, so the FontWeight and the axis
 * value always stay equal.
 */
package com.dordenia.pulse.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import com.dordenia.pulse.R

/**
 * Bundled font families (res/font). Variable fonts use a single file with real weights;
 * the rest are static weights.
 */
val Inter = FontFamily(
    Font(R.font.inter_variable, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.inter_variable, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.inter_variable, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.inter_variable, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

/** Futuristic display face — Cyberpunk headings. */
val Orbitron = FontFamily(
    Font(R.font.orbitron_variable, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.orbitron_variable, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.orbitron_variable, FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
)

/**
 * Only one static weight is registered, so any other requested weight is left to Compose's font
 * matching against this single entry.
 */
val ShareTechMono = FontFamily(Font(R.font.share_tech_mono, FontWeight.Normal))

/**
 * Three separate files, each declared with the weight it contains; there is no Normal entry, so a
 * Normal request is resolved by Compose's nearest-weight matching.
 */
val BarlowCondensed = FontFamily(
    Font(R.font.barlow_condensed_medium, FontWeight.Medium),
    Font(R.font.barlow_condensed_semibold, FontWeight.SemiBold),
    Font(R.font.barlow_condensed_bold, FontWeight.Bold),
)

/** Variable Saira with its width axis — Ad Astra's wide display. */
val SairaWide = FontFamily(
    Font(
        R.font.saira_variable, FontWeight.Medium,
        variationSettings = FontVariation.Settings(FontVariation.weight(500), FontVariation.width(125f)),
    ),
    Font(
        R.font.saira_variable, FontWeight.SemiBold,
        variationSettings = FontVariation.Settings(FontVariation.weight(600), FontVariation.width(125f)),
    ),
    Font(
        R.font.saira_variable, FontWeight.Bold,
        variationSettings = FontVariation.Settings(FontVariation.weight(700), FontVariation.width(125f)),
    ),
)

/** Body text at a slightly condensed width — Ad Astra body and numbers. */
val SairaBody = FontFamily(
    Font(R.font.saira_variable, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400), FontVariation.width(96f))),
    Font(R.font.saira_variable, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500), FontVariation.width(96f))),
    Font(R.font.saira_variable, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600), FontVariation.width(96f))),
)

/**
 * A single Normal face; the ADASTRA preset uses it as its label family.
 */
val Michroma = FontFamily(Font(R.font.michroma, FontWeight.Normal))

/** Wide Saira in thin weights — Eclipse display. */
val SairaThin = FontFamily(
    listOf(200, 300, 400, 500, 600).map { w ->
        Font(
            R.font.saira_variable, FontWeight(w),
            variationSettings = FontVariation.Settings(FontVariation.weight(w), FontVariation.width(112f)),
        )
    }
)

/** Slightly condensed Saira — Crimson display. */
val SairaEmber = FontFamily(
    listOf(500, 600, 700).map { w ->
        Font(
            R.font.saira_variable, FontWeight(w),
            variationSettings = FontVariation.Settings(FontVariation.weight(w), FontVariation.width(92f)),
        )
    }
)
