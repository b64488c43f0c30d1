/*
 * Draws the overlay card by choosing a width, a look and a set of sections from the config and the
 * current theme, then delegating to the themed head, cores and foot pieces. The preset sets both
 * the width and the content: Compact shows only the head, Detailed and Full add the core loads and
 * the foot, and only Full turns on the timer and caps in the foot. Scaling works by giving the
 * children a rescaled density, so every dp and sp inside grows or shrinks together.
 */
package com.dordenia.pulse.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordenia.pulse.model.OverlayPreset
import com.dordenia.pulse.ui.theme.LocalPulseStyle

/**
 * The in-game overlay: the FPS head, then (Detailed and Full) the per-core loads and the profile
 * line, in the theme's look — Crimson's ember pieces, or the Eclipse pieces for every other theme.
 * Drawn at the preset's size and the chosen opacity. [onLayout], when the overlay is unlocked,
 * adds the LAYOUT tap that cycles the preset.
 */
@Composable
fun OverlayBody(stats: OverlayStats, config: OverlayConfig, onLayout: (() -> Unit)? = null) {
    val s = LocalPulseStyle.current
    val d = LocalDensity.current
    val full = config.preset == OverlayPreset.FULL
    val detailed = config.preset != OverlayPreset.COMPACT
    val els = config.elements
    // Multiplying the density by scalePercent / 100 scales the whole card. For example, density
    // 2.0 at 120 % becomes 2.4, so the 300 dp Full card spans 720 px instead of 600. fontScale is
    // passed through unchanged, so the system text size still applies on top.
    CompositionLocalProvider(LocalDensity provides Density(d.density * config.scalePercent / 100f, d.fontScale)) {
        // Opacity is coerced to 10..100 before it becomes an alpha, so a stored 0 draws at 0.1 and
        // a stored 150 draws at 1.0.
        Column(
            Modifier
                .width(if (full) 300.dp else if (detailed) 250.dp else 150.dp)
                .alpha(config.opacityPercent.coerceIn(10, 100) / 100f)
                .clip(s.cardShape)
                .background(
                    if (s.crimson) Brush.verticalGradient(listOf(CrimsonPanelTop, CrimsonPanelBottom))
                    else Brush.verticalGradient(listOf(s.screenBottom.copy(alpha = 0.92f), s.void.copy(alpha = 0.92f))),
                )
                .border(1.dp, s.hairline, s.cardShape)
                .then(if (s.crimson && crimsonPictureShown(els)) Modifier.crimsonPicture() else Modifier)
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Both theme branches follow the same order (head, then cores and foot when not
            // Compact), so a preset looks alike in either theme.
            if (s.crimson) {
                CrimsonHead(stats, els, full)
                if (detailed) {
                    CrimsonCores(stats.telemetry.coreLoads)
                    CrimsonFoot(stats, els, showTimer = full, caps = full)
                }
            } else {
                EclipseHead(stats, els, full)
                if (detailed) {
                    EclipseCores(stats.telemetry.coreLoads)
                    EclipseTitleCard(stats, els, showTimer = full, caps = full)
                }
            }
            // The LAYOUT row exists only while a tap handler is passed. It shows the preset label
            // in capitals, for example "LAYOUT · DETAILED".
            if (onLayout != null) {
                Text(
                    "LAYOUT · ${config.preset.label.uppercase()}",
                    style = osdLabel(10.sp, s.inkDim),
                    modifier = Modifier.clickable(onClick = onLayout).padding(vertical = 4.dp),
                )
            }
        }
    }
}
