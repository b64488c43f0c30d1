package com.dordenia.pulse.overlay

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.dordenia.pulse.ui.theme.LocalPulseStyle

/**
 * Quick-settings sheet color roles.
 *
 * Every role here derives from the theme's [com.dordenia.pulse.ui.theme.PulseStyle]
 * palette, so the panel follows any accent swap.
 *
 * Plain `@Composable` getters (not CompositionLocals): each one reads the current
 * [com.dordenia.pulse.ui.theme.LocalPulseStyle] directly.
 */
object QaColors {
    /** Dark translucent panel, derived from the screenBottom color. */
    val Surface: Color
        /**
         * Blends a quarter of the way toward black, then sets alpha to 0.95 so the game shows
         * faintly through the panel.
         */
        @Composable get() = lerp(LocalPulseStyle.current.screenBottom, Color.Black, 0.25f).copy(alpha = 0.95f)

    /** Set-but-unfocused rail segment fill — faint accent wash. */
    val RailFill: Color
        /**
         * Read on every access, so an accent swap recolors the rail on the next recomposition.
         */
        @Composable get() = LocalPulseStyle.current.accent.copy(alpha = 0.05f)

    /** Focused rail segment fill — accent focus wash. */
    val FocusFill: Color
        /**
         * Double the rail wash alpha (0.10 vs 0.05), so a focused segment stays distinguishable
         * from a merely set one.
         */
        @Composable get() = LocalPulseStyle.current.accent.copy(alpha = 0.10f)

    /** Primary text. */
    val Text: Color
        @Composable get() = LocalPulseStyle.current.ink

    /** Secondary / muted text. */
    val Muted: Color
        @Composable get() = LocalPulseStyle.current.inkDim

    /** Thin outline + divider hairlines. */
    val Outline: Color
        @Composable get() = LocalPulseStyle.current.hairline

    /** Off/track segment + toggle-track fill. */
    val TrackBg: Color
        @Composable get() = LocalPulseStyle.current.track
}
