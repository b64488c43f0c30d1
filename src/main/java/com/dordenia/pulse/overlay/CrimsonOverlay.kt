/*
 * Draws the Crimson overlay skin in Compose: picture backgrounds painted behind the panel, an FPS
 * header with a trend trace and a fact row, per-core load bars, a load tick gauge, a footer with
 * profile or AutoTDP details and a session timer, and a drag handle. Each composable reads colors
 * and fonts from LocalPulseStyle and decides what to show from the OverlayElement set and the mode
 * flags it is given. The picture modifiers and the handle only paint and hold no state. Data flows
 * one way, from OverlayStats into text and canvas drawing.
 */
package com.dordenia.pulse.overlay

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordenia.pulse.R
import com.dordenia.pulse.model.OverlayElement
import com.dordenia.pulse.ui.theme.LocalPulseStyle
import com.dordenia.pulse.ui.v2.drawEmberTrace
import com.dordenia.pulse.ui.v2.drawLimb
import com.dordenia.pulse.ui.v2.drawTicks
import com.dordenia.pulse.ui.v2.Ember as ember
import com.dordenia.pulse.ui.v2.EmberAmber as emberAmber
import com.dordenia.pulse.ui.v2.FitText
import com.dordenia.pulse.ui.v2.fitLine
import com.dordenia.pulse.ui.v2.heat
import com.dordenia.pulse.ui.v2.numStyle
import com.dordenia.pulse.ui.v2.systemFontScale
import com.dordenia.pulse.ui.v2.Unlit as unlit

/** Panel background gradient stops. */
val CrimsonPanelTop = Color(0xF4040101)
val CrimsonPanelBottom = Color(0xF6090202)

/** The head picture is only shown when the FPS element is on. */
fun crimsonPictureShown(els: Set<OverlayElement>): Boolean =
    OverlayElement.FPS in els

/**
 * The bitmap is loaded in composition, outside the draw lambda, so each draw pass reuses the same
 * ImageBitmap.
 */
@Composable
fun Modifier.crimsonPicture(): Modifier {
    val art = ImageBitmap.imageResource(R.drawable.crimson_head)
    // The limb starts 46dp down, below the FPS number line.
    return drawBehind {
        // The art is painted first so the limb lands on top of it.
        drawPicture(art)
        drawLimb(
            0.72f,
            46.dp.toPx(),
            0.55f,
        )
    }
}

/**
 * Scales the art to the panel width and keeps its aspect ratio, anchored top-left; e.g. 300x600
 * art on a 150px-wide panel gives h = 600 * 0.5 = 300, so it is drawn at 150x300. Both sizes are
 * truncated to whole pixels.
 */
private fun DrawScope.drawPicture(art: ImageBitmap) {
    val h = art.height * (size.width / art.width)
    drawImage(
        image = art,
        dstSize = IntSize(size.width.toInt(), h.toInt()),
        filterQuality = FilterQuality.High,
    )
}

/** FPS number, trend trace and fact row; full mode uses larger sizes
    and adds frame time and the SoC name. */
@Composable
fun CrimsonHead(stats: OverlayStats, els: Set<OverlayElement>, full: Boolean) {
    val s = LocalPulseStyle.current
    val showFps = OverlayElement.FPS in els
    val showTrend = OverlayElement.FPS_TREND in els
    // Read once and used to cancel the font scale on the FPS number only; the unit and fact texts
    // still follow it.
    val fs = systemFontScale()
    // The SoC name appears only in full mode, even when its element is on.
    val showName = full && OverlayElement.SOC_NAME in els
    if (showFps) {
        // Number and FPS unit share a baseline; the number size ignores
        // the system font scale.
        Row {
            // Dividing by the font scale undoes the system scaling; e.g. at scale 1.25 compact
            // mode asks for 48 / 1.25 = 38.4sp, which renders at the size of 48sp.
            Text(
                fpsText(stats.fps?.fps),
                modifier = fitLine(Modifier.alignByBaseline(), s),
                softWrap = false,
                maxLines = 1,
                style = numStyle((if (full) 54 else 48).sp / fs, s.ink),
            )
            Spacer(Modifier.width(7.dp))
            Text(
                "FPS",
                modifier = Modifier.alignByBaseline(),
                maxLines = 1,
                style = osdLabel(11.sp, emberAmber),
            )
        }
    }
    if (showTrend) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .padding(end = 4.dp)
                .height(if (full) 20.dp else 18.dp)
                .testTag("osd-fps-trace")
        ) {
            val frames = stats.fps?.recentFps ?: emptyList()
            // At least two samples are needed to draw a line; this also keeps max() and min() off
            // an empty list, where they throw.
            if (frames.size < 2) return@Canvas
            val peak = frames.max().coerceAtLeast(1f)
            // The span is never less than 22% of the peak, so a nearly flat series is not
            // stretched to the full height.
            val span = (peak - frames.min()).coerceAtLeast(peak * 0.22f)
            // Maps each value into 8%..92% of the height, with higher FPS nearer the top; e.g.
            // frames [58, 60] give peak 60 and span max(2, 13.2) = 13.2, so 58 maps to (58 - 46.8)
            // / 13.2 = 0.85 and y = h * (0.92 - 0.85 * 0.84) ≈ 0.21h.
            drawEmberTrace(frames, { f ->
                size.height * (0.92f - ((f - (peak - span)) / span).coerceIn(0f, 1f) * 0.84f)
            }, false)
        }
    }
    // The row also appears when only the SoC name is on; in that case the name starts at the left
    // edge.
    if (showTrend || showName) {
        Row(
            Modifier
                .fillMaxWidth()
                .testTag("osd-fps-stats"),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (showTrend) {
                CrimsonFact("avg", fmt1(stats.fps?.avgFps))
                CrimsonFact("low", fpsText(stats.fps?.onePercentLowFps))
                // Frame time appears only in full mode.
                if (full) CrimsonFact("ms", fmt1(stats.fps?.frameTimeMs))
            }
            if (showName) {
                // The weighted spacer pushes the name to the right end when facts sit before it.
                if (showTrend) Spacer(Modifier.weight(1f))
                FitText(
                    stats.socModel ?: "PULSE",
                    osdMeta(11.sp, s.inkDim), minScale = 0.45f,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Label-value fact: dim label, semibold value. */
@Composable
private fun CrimsonFact(label: String, value: String) {
    val s = LocalPulseStyle.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, softWrap = false, maxLines = 1, style = osdMeta(11.sp, s.inkDim))
        Spacer(Modifier.width(4.dp))
        Text(
            value,
            softWrap = false,
            maxLines = 1,
            style = osdMeta(11.sp, s.ink).copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * A 1dp faint divider across the full width; CrimsonFoot places it above the footer row.
 */
@Composable
fun CrimsonRule() {
    Canvas(Modifier.fillMaxWidth().height(1.dp)) {
        drawRect(unlit.copy(alpha = 0.13f))
    }
}

/** Load tick gauge; nothing is drawn when narrower than 14dp. */
@Composable
fun CrimsonTicks(load: Int?, modifier: Modifier) {
    Canvas(modifier) {
        if (size.width < 14.dp.toPx()) return@Canvas
        // The percent load becomes a 0..1 fraction, and a null load is passed on as null.
        drawTicks(load?.div(100f), tick = 1.5f.dp, gap = 1.5f.dp)
    }
}

/** Per-core load bars colored by heat. */
@Composable
fun CrimsonCores(loads: List<Int>) {
    val s = LocalPulseStyle.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Label width follows the system font scale.
        Text(
            "CORES",
            modifier = Modifier.width(52.dp * systemFontScale()),
            softWrap = false,
            maxLines = 1,
            style = osdLabel(10.sp, s.inkDim),
        )
        Canvas(Modifier.weight(1f).height(13.dp)) {
            val n = loads.size
            val gap = 3.dp.toPx()
            val split = if (n > 2) 7.dp.toPx() else 0f
            // Bars share what is left after the gaps and the split; e.g. 8 cores on 200px at
            // density 1 give bw = (200 - 21 - 7) / 8 = 21.5.
            val bw = (size.width - gap * (n - 1) - split) / n
            val rr = CornerRadius(3.dp.toPx())
            // An empty list draws nothing because the loop never runs.
            loads.forEachIndexed { i, v ->
                // With more than two cores, the last two get an extra
                // gap before them.
                val x = i * (bw + gap) + if (n > 2 && i >= n - 2) split else 0f
                // The load is clamped so values outside 0..100 cannot push the color or alpha out
                // of range.
                val t = (v / 100f).coerceIn(0f, 1f)
                // Every bar is full height; load shows only through heat color and alpha drawn
                // over this faint track.
                drawRoundRect(unlit.copy(alpha = 0.10f), Offset(x, 0f),
                    Size(bw, size.height), rr)
                // Alpha floor keeps idle bars visible.
                drawRoundRect(heat(t).copy(alpha = 0.18f + 0.82f * t),
                    Offset(x, 0f), Size(bw, size.height), rr)
            }
        }
    }
}

/** Profile/AutoTDP line and optional timer under a rule, plus an
    optional caps line. */
@Composable
fun CrimsonFoot(stats: OverlayStats, els: Set<OverlayElement>, showTimer: Boolean, caps: Boolean) {
    val s = LocalPulseStyle.current
    val auto = stats.autoTdp
    val tuning = OverlayElement.AUTOTDP in els
    // With the AUTOTDP element off there is no label; a running AutoTDP wins over the profile, and
    // a blank profile label counts as none.
    val label = when {
        !tuning -> null
        auto != null -> "AutoTDP"
        stats.profileLabel.isNotBlank() -> stats.profileLabel
        else -> null
    }
    // When there is neither a label nor a timer, not even the rule is drawn.
    if (label == null && !showTimer) return
    CrimsonRule()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An empty label still takes its slot when only the timer is shown.
        FitText(
            label.orEmpty(),
            TextStyle(s.ink, 14.sp, FontWeight.Bold, fontFamily = s.title),
            overflow = TextOverflow.Ellipsis,
        )
        // Without AutoTDP text this spacer pushes the timer to the right end; otherwise the
        // weighted AutoTDP text fills the middle.
        if (!tuning || auto == null) Spacer(Modifier.weight(1f))
        if (tuning && auto != null) {
            Spacer(Modifier.width(8.dp))
            // A null bias is dropped and a target of 0 or less reads "max"; e.g. bias null with
            // target 60 gives "60 fps".
            FitText(
                listOfNotNull(
                    auto.biasLabel,
                    if (auto.targetFps <= 0) "max" else "${auto.targetFps} fps",
                ).joinToString("  "),
                osdMeta(12.sp, emberAmber),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (showTimer) {
            Text(
                formatTimer(stats.sessionElapsedMs),
                softWrap = false,
                maxLines = 1,
                style = osdMeta(11.5.sp, s.inkDim),
            )
        }
    }
    // The caps line needs the caps flag and an active AutoTDP with its element on.
    if (caps && tuning && auto != null) {
        // e.g. clusters at 80 and 100 give "80% 100%"; a null GPU cap leaves the GPU part out.
        val cpu = auto.cpuClusters.joinToString(" ") { "${it.capPercent}%" }
        val gpu = auto.gpuCapPercent?.let { "   GPU $it%" } ?: ""
        // e.g. "Caps  CPU 80% 100%   GPU 70%   learning 40 %" while learning, with "tuned" in its
        // place once learned.
        FitText(
            "Caps  CPU $cpu$gpu" +
                (if (auto.primeParked) "   parked" else "") +
                (if (auto.learned) "   tuned" else "   learning ${auto.learningPercent} %"),
            osdMeta(11.sp, s.inkDim),
            modifier = Modifier.fillMaxWidth(),
            minScale = 0.5f,
        )
    }
}

/** Drag handle drawn at the right edge: a dark plate with a
    gradient grip bar. */
fun DrawScope.drawCrimsonHandle() {
    // DrawScope sizes are in pixels, so every dp value below is multiplied by density.
    val u = density
    val w = size.width
    // The plate's left edge sits 12dp in from the right edge.
    val cx = w - 2f * u - 10f * u
    drawRoundRect(
        Color(0xF2060101),
        Offset(cx, 0f), Size(20f * u, size.height), CornerRadius(10f * u),
    )
    // The grip is 3dp wide, 5dp in from the plate's left edge and inset 10dp at top and bottom; it
    // is faint at both ends and full amber in the middle.
    drawRoundRect(
        Brush.verticalGradient(listOf(ember.copy(alpha = 0.25f), emberAmber, ember.copy(alpha = 0.25f))),
        Offset(cx + 5f * u, 10f * u), Size(3f * u, size.height - 20f * u),
        CornerRadius(2f * u),
    )
}

// ──────────────── QA picture skin ────────────────

/** QA panel art drawn behind the content, with a heat rail on the
    left edge. */
@Composable
fun Modifier.crimsonQaPicture(): Modifier {
    // Uses the same width-fitted drawPicture as crimsonPicture, with the rail in place of the
    // limb.
    val art = ImageBitmap.imageResource(R.drawable.crimson_qa)
    return drawBehind {
        drawPicture(art)
        // Thin rail down the full height, brightest at 0.18.
        drawRect(
            Brush.verticalGradient(
                0.0f to ember.copy(alpha = 0.15f),
                0.18f to emberAmber.copy(alpha = 0.75f),
                0.55f to ember.copy(alpha = 0.30f),
                1.0f to ember.copy(alpha = 0.08f),
            ),
            size = Size(1.2.dp.toPx(), size.height),
        )
    }
}
