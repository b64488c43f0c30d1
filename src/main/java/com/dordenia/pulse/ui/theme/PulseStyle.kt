/*
 * Turns a theme id and an optional custom accent into a full set of colours, fonts and shape
 * flags, and provides them to the UI. pulseStyleFor picks one of six presets and may overwrite its
 * two primary tokens. PulseTheme reads AppSettings, builds the style, publishes it through
 * LocalPulseStyle and LocalPulseThemeId, and maps its roles into a Material3 dark colour scheme,
 * so Material components and custom screens share one palette. PulseStyle stores the raw tokens,
 * and its role-named getters are computed on every read from those tokens.
 */
package com.dordenia.pulse.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dordenia.pulse.model.AppColorSource
import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.PulseThemeId

/**
 * One theme's look: the palette, the type faces and the shape language. The screens read the
 * role names below ([accent], [well], [hairline], [cardShape]…), derived from the preset's tokens.
 */
data class PulseStyle(
    val themeId: PulseThemeId,
    val primary: Color,
    val primaryDeep: Color,
    val onAccent: Color,
    val secondary: Color,
    val ink: Color,
    val inkDim: Color,
    val inkFaint: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val deep: Color,
    val void: Color,
    val surface: Color,
    val surfaceHi: Color,
    val line: Color,
    val scrim: Color,
    val switchOff: Color,
    val displayFamily: FontFamily,
    val titleFamily: FontFamily,
    val labelFamily: FontFamily,
    val bodyFamily: FontFamily,
    val numberFamily: FontFamily,
    val heroWeight: FontWeight,
    val displayTracking: Float,
    val squareChecks: Boolean,
    val cardForm: CardForm,
    val accentMark: LabelMark,
    val squareChips: Boolean,
    val lowercaseBrand: Boolean,
    val uppercaseLabels: Boolean,
    /** How strongly the backdrop and charts are drawn, 0..1. */
    val viz: Float,
) {
    /**
     * These aliases are getters, not stored copies, so a copy() that changes primary (as the
     * custom accent does) changes accent as well.
     */
    val accent: Color get() = primary
    val accent2: Color get() = secondary
    /**
     * With a custom accent, primaryDeep is set to the same colour as primary, so accentBright and
     * accent become identical.
     */
    val accentBright: Color get() = primaryDeep
    val warn: Color get() = warning
    val good: Color get() = success
    val hot: Color get() = danger
    /** Recessed fill behind controls. */
    val well: Color get() = surfaceHi
    /** Off state of tracks and switches. */
    val track: Color get() = switchOff
    /**
     * In CRIMSON, RONIN, ADASTRA and ECLIPSE this token is translucent (alpha 0x21 to 0x2B), so
     * hairlines tint whatever lies beneath; SIGNAL and CYBERPUNK use opaque lines.
     */
    val hairline: Color get() = line
    /** The opaque colour at the bottom of the screen. */
    val screenBottom: Color get() = deep
    /**
     * In ECLIPSE, surface and surfaceHi are the same translucent black, so cardTop and cardBottom
     * are equal there.
     */
    val cardTop: Color get() = surface
    val cardBottom: Color get() = surfaceHi

    /**
     * Font roles simply forward to the preset's families; numberFamily has no alias and is read
     * directly.
     */
    val display: FontFamily get() = displayFamily
    val title: FontFamily get() = titleFamily
    val label: FontFamily get() = labelFamily
    val body: FontFamily get() = bodyFamily
    val displayWeight: FontWeight get() = heroWeight
    /**
     * Ignores heroWeight: ECLIPSE titles use Light (300), which SairaThin registers exactly, and
     * every other theme uses SemiBold (600).
     */
    val titleWeight: FontWeight get() = if (eclipse) FontWeight.Light else FontWeight.SemiBold
    /**
     * There is no separate label tracking value; labels reuse the display tracking, which ranges
     * from 0.14 (CRIMSON) to 0.32 (ADASTRA).
     */
    val labelTracking: Float get() = displayTracking
    val labelMark: LabelMark get() = accentMark

    /**
     * Derived from themeId, which a custom-accent copy keeps, so these flags never depend on the
     * chosen colour.
     */
    val eclipse: Boolean get() = themeId == PulseThemeId.ECLIPSE
    val crimson: Boolean get() = themeId == PulseThemeId.CRIMSON
    /**
     * Only the CYBERPUNK preset sets uppercaseLabels, so only it has capital titles.
     */
    val capsTitles: Boolean get() = uppercaseLabels

    /** The large corner of [pulseShapes] for this card form. */
    val cardRadius: Dp get() = when (cardForm) {
        // The when is an expression with no else, so it must cover every CardForm; a new form
        // fails to compile until it gets a radius here. ROUNDED is SIGNAL's form and VOID is
        // ECLIPSE's.
        CardForm.ROUNDED, CardForm.VOID -> 18.dp
        // CHAMFER is used only by CYBERPUNK.
        CardForm.CHAMFER -> 14.dp
        // SQUARE belongs to RONIN and EMBER to CRIMSON; both get the tightest corner.
        CardForm.SQUARE, CardForm.EMBER -> 4.dp
        // GLASS is ADASTRA's form.
        CardForm.GLASS -> 6.dp
    }
    /**
     * Calls pulseShapes(this) on every read and takes its large slot; this is the same function
     * PulseTheme passes to MaterialTheme, so cards and Material's large shape come from one
     * source.
     */
    val cardShape: Shape get() = pulseShapes(this).large
    val controlShape: Shape get() = pulseShapes(this).small
    /**
     * RoundedCornerShape(50) means 50 percent corners, which makes a pill. SIGNAL and RONIN set
     * squareChips and get 4.dp corners instead.
     */
    val chipShape: Shape get() = if (squareChips) RoundedCornerShape(4.dp) else RoundedCornerShape(50)
}

/** The theme the app is drawn in; the backdrop picks its scene from it. */
val LocalPulseThemeId = staticCompositionLocalOf { PulseThemeId.SIGNAL }

/** Draws [content] in the stored theme, with the custom accent when that is the colour source. */
@Composable
fun PulseTheme(settings: AppSettings, content: @Composable () -> Unit) {
    // The stored ARGB int is read only when the colour source is CUSTOM_ACCENT; in every other
    // case null is passed, so the preset's primaries stay in place.
    val accent = if (settings.colorSource == AppColorSource.CUSTOM_ACCENT) Color(settings.accentColorArgb) else null
    val s = pulseStyleFor(settings.themeId, accent)
    // Both values come from the same settings.themeId, so the theme id the backdrop reads always
    // matches the style's themeId.
    CompositionLocalProvider(LocalPulseStyle provides s, LocalPulseThemeId provides settings.themeId) {
        // Material roles are filled from the style's role getters, so a custom accent also reaches
        // Material's primary; roles not listed keep darkColorScheme's defaults.
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = s.accent, onPrimary = s.onAccent, secondary = s.accent2,
                background = s.void, onBackground = s.ink, surface = s.surface, onSurface = s.ink,
                surfaceVariant = s.surfaceHi, onSurfaceVariant = s.inkDim, outline = s.line,
                error = s.danger, scrim = s.scrim,
            ),
            typography = pulseTypography(s),
            shapes = pulseShapes(s),
            content = content,
        )
    }
}

/**
 * The fallback for reads outside PulseTheme: the SIGNAL preset with no custom accent, which
 * matches LocalPulseThemeId's default.
 */
val LocalPulseStyle = staticCompositionLocalOf { pulseStyleFor(PulseThemeId.SIGNAL) }

/**
 * Builds a new PulseStyle on every call, with no caching; PulseTheme calls it again on each
 * recomposition.
 */
fun pulseStyleFor(themeId: PulseThemeId, customAccent: Color? = null): PulseStyle {
    // The when has no else, so adding a PulseThemeId fails to compile until a preset is written
    // here.
    val base = when (themeId) {
        // Here secondary equals primary, so accent and accent2 match unless a custom accent
        // replaces only the primary.
        PulseThemeId.SIGNAL -> PulseStyle(
            themeId = themeId,
            primary = Color(0xFF3DF0E0), primaryDeep = Color(0xFFB4FFF9), onAccent = Color(0xFF17605B),
            secondary = Color(0xFF3DF0E0),
            ink = Color(0xFFE6F6F4), inkDim = Color(0xFF9DB3B9), inkFaint = Color(0xFF6F858C),
            success = Color(0xFF62FFB8), warning = Color(0xFFFFB648), danger = Color(0xFFFF5D6C),
            deep = Color(0xFF10293A), void = Color(0xFF04080D), surface = Color(0xFF0F1D2A),
            surfaceHi = Color(0xFF09121B), line = Color(0xFF182838),
            scrim = Color(0xFF0C1620), switchOff = Color(0xFF15222F),
            displayFamily = ChakraPetch, heroWeight = FontWeight.Bold,
            titleFamily = ChakraPetch, labelFamily = ChakraPetch, displayTracking = 0.20f,
            bodyFamily = Inter, numberFamily = Inter, squareChecks = false, cardForm = CardForm.ROUNDED,
            accentMark = LabelMark.BAR, squareChips = true, lowercaseBrand = false,
            uppercaseLabels = false, viz = 0.80f,
        )
        // void and deep are the same colour, and both surfaces are translucent (alpha 0xD0 and
        // 0xD8), so the backdrop shows faintly through cards; success reuses primaryDeep.
        PulseThemeId.CRIMSON -> PulseStyle(
            themeId = themeId,
            primary = Color(0xFFF2452A), primaryDeep = Color(0xFFFFB27A), onAccent = Color(0xFF6B120C),
            secondary = Color(0xFFFFA75E),
            ink = Color(0xFFFBF3EF), inkDim = Color(0xFFB9A49D), inkFaint = Color(0xFF8A746D),
            success = Color(0xFFFFB27A), warning = Color(0xFFFFB84D), danger = Color(0xFFFF5A4D),
            deep = Color(0xFF050101), void = Color(0xFF050101), surface = Color(0xD0050101),
            surfaceHi = Color(0xD8080202), line = Color(0x24FFB09A),
            scrim = Color(0x80040000), switchOff = Color(0xFF2A1512),
            displayFamily = SairaEmber, heroWeight = FontWeight.SemiBold,
            titleFamily = SairaEmber, labelFamily = Inter, displayTracking = 0.14f,
            bodyFamily = Inter, numberFamily = Inter, squareChecks = false, cardForm = CardForm.EMBER,
            accentMark = LabelMark.NONE, squareChips = false, lowercaseBrand = false,
            uppercaseLabels = false, viz = 0.50f,
        )
        // This is the only preset whose display family differs from its title family, whose
        // numbers differ from its body font, and whose viz is at the full 1.0. ExtraBold (800) is
        // registered in Orbitron.
        PulseThemeId.CYBERPUNK -> PulseStyle(
            themeId = themeId,
            primary = Color(0xFFFF2BD6), primaryDeep = Color(0xFFFF8BEB), onAccent = Color(0xFF5A0F55),
            secondary = Color(0xFF25E6FF),
            ink = Color(0xFFEEE7F5), inkDim = Color(0xFFA993C3), inkFaint = Color(0xFF7A6196),
            success = Color(0xFF39FF88), warning = Color(0xFFFFE600), danger = Color(0xFFFF4D6D),
            deep = Color(0xFF1A0F24), void = Color(0xFF050307), surface = Color(0xFF19111F),
            surfaceHi = Color(0xFF100B14), line = Color(0xFF40126E),
            scrim = Color(0xFF140E18), switchOff = Color(0xFF24152E),
            displayFamily = Orbitron, heroWeight = FontWeight.ExtraBold,
            titleFamily = ChakraPetch, labelFamily = ChakraPetch, displayTracking = 0.20f,
            // Numbers run mono.
            bodyFamily = Inter, numberFamily = ShareTechMono, squareChecks = false, cardForm = CardForm.CHAMFER,
            accentMark = LabelMark.BAR, squareChips = false, lowercaseBrand = false,
            uppercaseLabels = true, viz = 1.0f,
        )
        // The SemiBold hero weight matches one of BarlowCondensed's static files. Checks and chips
        // are both square.
        PulseThemeId.RONIN -> PulseStyle(
            themeId = themeId,
            primary = Color(0xFFE11D36), primaryDeep = Color(0xFFFF2E3A), onAccent = Color(0xFF8A1020),
            secondary = Color(0xFFC9D0D7),
            ink = Color(0xFFECEEF0), inkDim = Color(0xFF9FA9B7), inkFaint = Color(0xFF6E7887),
            success = Color(0xFF7FD9A0), warning = Color(0xFFF2A93B), danger = Color(0xFFFF4D5E),
            deep = Color(0xFF16161A), void = Color(0xFF08080A), surface = Color(0xBD1A1A1D),
            surfaceHi = Color(0xD1101012), line = Color(0x21C9D0D7),
            scrim = Color(0xFF141416), switchOff = Color(0xFF27282C),
            // Condensed Barlow throughout.
            displayFamily = BarlowCondensed, heroWeight = FontWeight.SemiBold,
            titleFamily = BarlowCondensed, labelFamily = BarlowCondensed, displayTracking = 0.24f,
            bodyFamily = Inter, numberFamily = Inter, squareChecks = true, cardForm = CardForm.SQUARE,
            accentMark = LabelMark.SLASH, squareChips = true, lowercaseBrand = false,
            uppercaseLabels = false, viz = 0.45f,
        )
        // Labels use Michroma, which only has a Normal face. success reuses primary, and this is
        // the only preset with lowercaseBrand.
        PulseThemeId.ADASTRA -> PulseStyle(
            themeId = themeId,
            primary = Color(0xFF84FFFF), primaryDeep = Color(0xFFDDFBFF), onAccent = Color(0xFF07343A),
            secondary = Color(0xFF8C9EFF),
            ink = Color(0xFFE6F6FF), inkDim = Color(0xFF9AA3C7), inkFaint = Color(0xFF8B93B8),
            success = Color(0xFF84FFFF), warning = Color(0xFFFF8F00), danger = Color(0xFFFF6E5A),
            deep = Color(0xFF0B1020), void = Color(0xFF05070E), surface = Color(0x8F12162C),
            surfaceHi = Color(0xB8080A18), line = Color(0x2B8C9EFF),
            scrim = Color(0x8C080A16), switchOff = Color(0xFF161B33),
            displayFamily = SairaWide, heroWeight = FontWeight.Bold,
            titleFamily = SairaWide, labelFamily = Michroma, displayTracking = 0.32f,
            bodyFamily = SairaBody, numberFamily = SairaBody, squareChecks = true, cardForm = CardForm.GLASS,
            accentMark = LabelMark.NONE, squareChips = false, lowercaseBrand = true,
            uppercaseLabels = false, viz = 0.70f,
        )
        // deep and void are both pure black and the two surfaces share one translucent black.
        // heroWeight Light (300) is one of SairaThin's registered weights.
        PulseThemeId.ECLIPSE -> PulseStyle(
            themeId = themeId,
            primary = Color(0xFFF6F1E8), primaryDeep = Color(0xFFFFFFFF), onAccent = Color(0xFF4C4B4A),
            secondary = Color(0xFF9CC8FF),
            ink = Color(0xFFF5F5F4), inkDim = Color(0xFFA3A5AA), inkFaint = Color(0xFF777A80),
            success = Color(0xFFF6F1E8), warning = Color(0xFFFFC267), danger = Color(0xFFFF5C6E),
            deep = Color.Black, void = Color.Black, surface = Color(0x8F000000),
            surfaceHi = Color(0x8F000000), line = Color(0x26FFFFFF),
            scrim = Color(0x66000000), switchOff = Color(0xFF1D1D20),
            // An extra-thin face everywhere.
            displayFamily = SairaThin, heroWeight = FontWeight.Light,
            titleFamily = SairaThin, labelFamily = SairaThin, displayTracking = 0.22f,
            bodyFamily = Inter, numberFamily = Inter, squareChecks = true, cardForm = CardForm.VOID,
            accentMark = LabelMark.RING, squareChips = false, lowercaseBrand = false,
            uppercaseLabels = false, viz = 0.50f,
        )
    }
    // A custom accent replaces both primary tokens; everything else keeps the preset.
    return if (customAccent != null) {
        // copy() keeps themeId, secondary and onAccent from the preset. For example, a custom
        // accent on CRIMSON changes primary and primaryDeep, while secondary stays 0xFFFFA75E and
        // text on the accent keeps 0xFF6B120C.
        base.copy(primary = customAccent, primaryDeep = customAccent)
    } else {
        // With no custom accent, the preset is returned unchanged.
        base
    }
}
