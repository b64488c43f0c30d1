package com.dordenia.pulse.overlay

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.dordenia.pulse.model.OverlayElement
import com.dordenia.pulse.ui.theme.LocalPulseStyle
import com.dordenia.pulse.ui.theme.PulseStyle
import com.dordenia.pulse.ui.v2.FitText
import com.dordenia.pulse.ui.v2.drawBead
import com.dordenia.pulse.ui.v2.drawEclipseLine
import com.dordenia.pulse.ui.v2.eclipseBlue
import com.dordenia.pulse.ui.v2.eclipseGold
import com.dordenia.pulse.ui.v2.fitLine
import com.dordenia.pulse.ui.v2.systemFontScale
import com.dordenia.pulse.ui.v2.trimTracking
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// ═══════════════════════ ECLIPSE · OVERLAY ══════════════════════

// Start angle of the FPS ring's arc; the bead sits here.
private const val RING_START = -44f

/** The share of the autoTDP target the FPS reaches, clamped to 0..1; with
 *  no (positive) target the ring runs full. */
internal fun eclipseRingFraction(fps: Float?, target: Int?): Float =
    if (target != null && target > 0) {
        ((fps ?: 0f) / target).coerceIn(0f, 1f)
    } else {
        // Example: 45 fps against a 60 target gives 0.75; 70 fps gives 1; a null fps counts as 0.
        1f
    }

/** The moon phase a load reads as. [ellipse] is the terminator ellipse's
 *  x-radius relative to the disc; [gibbous] is set from half load upward
 *  and flips the terminator's sweep direction. */
@Immutable
internal data class MoonPhase(val ellipse: Float, val gibbous: Boolean)

internal fun moonPhase(load: Int): MoonPhase {
    /**
     * Example: load 25 gives s 0.25, ellipse 0.5 and a crescent; load 75 gives the same ellipse
     * but gibbous.
     */
    val s = (load / 100f).coerceIn(0f, 1f)
    // Terminator x-radius: 1 at no load, 0 at half, 1 again at full load.
    return MoonPhase(ellipse = abs(1f - 2f * s), gibbous = s >= 0.5f)
}

/**
 * Draws the eclipse light along a rounded edge: a glow, rim, streak and
 * spikes around a star point near the top-left corner.
 *
 * @param corner the edge's corner radius.
 * @param outside true draws a halo outside the rounded shape plus the light;
 *   false clips the light to the inside of the shape.
 */
fun Modifier.eclipseEdge(corner: Dp, outside: Boolean = true): Modifier = drawWithCache {
    // Never exceed half the box.
    val rPx = min(corner.toPx(), size.minDimension / 2f)
    // Example: with R = 24px, b ≈ 7.03px, so the star point sits at (7.03, 7.03) on the corner
    // arc.
    val b = 0.29289323f * rPx // (1 - 1/√2)·R: the corner arc's 45° point.
    // Inside the shape the star point moves 5dp right and 4dp down from the 45° point, so the
    // bloom is not cut in half by the intersect clip.
    val toe = if (outside) Offset(b, b) else Offset(5.dp.toPx() + b, 4.dp.toPx() + b)
    // Gradient reach: shorter on tall boxes.
    val wide = size.height <= size.width * 1.2f
    // Example: a 200×300 box is tall (300 > 240), so the reach is max(200, 285) = 285px; a 300×200
    // box is wide and reaches max(300, 230) = 300px.
    val cornerR = max(size.width, size.height * (if (wide) 1.15f else 0.95f))
    val path = Path().apply {
        addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(rPx)))
    }
    val gold = Color(0xFFFFF0DA)
    // Radial glow from the star point: white core, dawn, gold, then blue;
    // cornerBias scales the blue part.
    fun haloAiry(alpha: Float, span: Float, cornerBias: Float): Brush {
        val p = arrayOf(
            0f to Color.White.copy(alpha = alpha),
            0.06f to gold.copy(alpha = alpha),
            0.17f to eclipseGold.copy(alpha = 0.85f * alpha),
            0.34f to lerp(eclipseGold, eclipseBlue, 0.55f).copy(
                alpha = 0.5f * alpha * cornerBias,
            ),
            0.55f to eclipseBlue.copy(alpha = 0.3f * alpha * cornerBias),
            1f to eclipseBlue.copy(alpha = 0f),
        )
        // The stop alphas scale with cornerBias, so values above 1 can push the blue stops past
        // what alpha alone gives; Color.copy keeps alpha within 0..1.
        return Brush.radialGradient(*p, center = toe, radius = cornerR * span)
    }
    val halo = if (!outside) {
        emptyList()
    } else {
        // Ten strokes widening outward, each fainter than the last.
        (1..10).map { i ->
            haloAiry(alpha = (1f - i / 11f) * 0.085f, span = 0.72f, cornerBias = 1.5f) to
                Stroke(width = (1.15f * i).dp.toPx())
        }
    }
    // Warm fill of the shape around the star point.
    val ember = Brush.radialGradient(
        0f to eclipseGold.copy(alpha = 0.16f),
        0.35f to eclipseGold.copy(alpha = 0.045f),
        1f to Color.Transparent,
        center = toe,
        radius = 120.dp.toPx(),
    )
    val coreCool = haloAiry(alpha = 1f, span = 1f, cornerBias = 1.35f)
    val coreStroke = Stroke(width = 1.5.dp.toPx())
    // Horizontal streak through the star point.
    val coreX = toe.x - 13.dp.toPx()
    val bandR = toe.x + 84.dp.toPx()
    val band = Brush.horizontalGradient(
        0f to Color.Transparent,
        0.134f to Color(0xFF9CC8FF).copy(alpha = 0.55f),
        1f to Color.Transparent,
        startX = coreX,
        endX = bandR,
    )
    val bloomR = 13.5.dp.toPx()
    val bloom = Brush.radialGradient(
        0f to Color.White,
        0.12f to Color.White.copy(alpha = 0.95f),
        0.22f to Color(0xFFFFEBCB).copy(alpha = 0.6f), // warm fringe
        0.4f to eclipseGold.copy(alpha = 0.26f),
        0.66f to eclipseGold.copy(alpha = 0.075f),
        0.86f to eclipseGold.copy(alpha = 0.015f),
        1f to Color.Transparent,
        center = toe,
        radius = bloomR,
    )
    // Four spikes (direction x, direction y, length in dp) fading out from
    // the star point.
    val spikes = listOf(
        Triple(0.35f, -0.94f, 13f),
        Triple(-0.35f, 0.94f, 20f),
        Triple(0.94f, 0.35f, 28f),
        Triple(-0.94f, -0.35f, 12f),
    ).map { (dx, dy, len) ->
        val tip = Offset(toe.x + len.dp.toPx() * dx, toe.y + len.dp.toPx() * dy)
        tip to Brush.linearGradient(colors = listOf(gold.copy(alpha = 0.55f), Color.Transparent), start = toe, end = tip)
    }
    onDrawWithContent {
        drawContent()
        if (outside) {
            // The clip is undone by the canvas restore; drawContext.size is put back as well so
            // the light drawn after this block sees the original bounds even if a stroke throws.
            val saved = drawContext.size
            drawContext.canvas.save()
            try {
                // ClipOp.Difference keeps the halo strokes outside the rounded shape only; each
                // stroke is centered on the edge, so half its width would otherwise paint over the
                // content.
                drawContext.transform.clipPath(path, ClipOp.Difference)
                halo.forEach { (brush, stroke) -> drawPath(path, brush, style = stroke) }
            } finally {
                drawContext.canvas.restore()
                drawContext.size = saved
            }
            // In the outside mode the light is drawn after the restore, so the ember fill, rim,
            // streak and spikes are not clipped and sit both inside and over the edge.
            drawEclipseEdgeLight(path, ember, coreCool, coreStroke, band, coreX, toe, bandR, bloom, bloomR, spikes)
        } else {
            val saved = drawContext.size
            drawContext.canvas.save()
            try {
                // ClipOp.Intersect keeps every part of the light inside the rounded shape, so the
                // spikes and bloom are cut at the edge.
                drawContext.transform.clipPath(path, ClipOp.Intersect)
                drawEclipseEdgeLight(path, ember, coreCool, coreStroke, band, coreX, toe, bandR, bloom, bloomR, spikes)
            } finally {
                drawContext.canvas.restore()
                drawContext.size = saved
            }
        }
    }
}

private fun DrawScope.drawEclipseEdgeLight(
    path: Path,
    ember: Brush,
    coreCool: Brush,
    coreStroke: Stroke,
    band: Brush,
    coreX: Float,
    toe: Offset,
    bandR: Float,
    bloom: Brush,
    bloomR: Float,
    spikes: List<Pair<Offset, Brush>>,
) {
    drawPath(path, ember)
    drawPath(path, coreCool, style = coreStroke)
    drawLine(band, Offset(coreX, toe.y), Offset(bandR, toe.y), 1.dp.toPx())
    drawCircle(bloom, bloomR, toe)
    spikes.forEach { (tip, brush) -> drawLine(brush, toe, tip, 0.9f.dp.toPx()) }
}

/**
 * When [more] content exists than fits, the bottom 54dp fade out instead of
 * clipping hard: the content is drawn into a layer and masked with DstIn.
 */
fun Modifier.eclipseListFade(more: Boolean): Modifier = if (!more) this else drawWithCache {
    // On a box shorter than 54dp the band covers the whole height and the fade starts at the very
    // top.
    val band = min(54.dp.toPx(), size.height)
    val dead = Brush.verticalGradient(
        0f to Color.Black,
        0.5f to Color.Black.copy(alpha = 0.4f),
        1f to Color.Transparent,
        startY = size.height - band,
        endY = size.height,
    )
    val layer = Rect(0f, 0f, size.width, size.height)
    val paint = Paint()
    onDrawWithContent {
        // The layer isolates the content so DstIn only scales the alpha of what this modifier
        // drew, not of whatever is already under it.
        drawContext.canvas.saveLayer(layer, paint)
        drawContent()
        // DstIn keeps the content where the gradient is opaque and erases it where the gradient is
        // transparent, so the last row of pixels vanishes fully.
        drawRect(dead, Offset(0f, size.height - band), Size(size.width, band), blendMode = BlendMode.DstIn)
        drawContext.canvas.restore()
    }
}

/**
 * A gold-to-blue radial glow from the middle of the left edge.
 */
fun DrawScope.drawEclipseFirstLight() {
    val center = Offset(0f, size.height / 2f)
    drawRect(
        Brush.radialGradient(
            0f to eclipseGold.copy(alpha = 0.3f),
            0.5f to eclipseBlue.copy(alpha = 0.1f),
            1f to Color.Transparent,
            center = center,
            radius = 90.dp.toPx(),
        ),
    )
}

/**
 * The cursor border: a horizontal gradient from warm white through faded
 * blue to a faint white.
 */
fun eclipseCursorBorder(): Brush {
    return Brush.horizontalGradient(
        listOf(Color(0xFFFFE9CC), Color(0xFF9CC8FF).copy(alpha = 0.45f), Color.White.copy(alpha = 0.08f)),
    )
}

/**
 * The drawer handle as an eclipse: a near-black disc centered past the
 * right edge with a thin gold-to-blue corona, a rim and a bead.
 */
fun DrawScope.drawEclipseHandle(light: Color) {
    val disc = 27.dp.toPx()
    // The disc center is 14dp past the right edge (27 − 13), so only a 13dp sliver of the disc
    // shows inside the handle.
    val cx = size.width + disc - 13.dp.toPx()
    val center = Offset(cx, size.height / 2f)
    // Corona: a thin gradient ring just outside the disc.
    val coronaR = disc + 5.5.dp.toPx()
    val corona = arrayOf(
        0f to Color.Transparent,
        disc / coronaR - 0.002f to Color.Transparent,
        disc / coronaR to eclipseGold.copy(alpha = 0.55f),
        (2.5.dp.toPx() + disc) / coronaR to eclipseBlue.copy(alpha = 0.3f),
        1f to Color.Transparent,
    )
    drawCircle(Brush.radialGradient(*corona, center = center, radius = coronaR), coronaR, center)
    // The disc is drawn after the corona so it covers the transparent inside of the gradient
    // circle.
    drawCircle(Color.Black.copy(alpha = 0.96f), radius = disc, center = center)
    drawCircle(
        color = Color(0xFFFFF0DA),
        radius = disc,
        center = center,
        style = Stroke(width = 1.2.dp.toPx()),
    )
    // The bead sits on the upper-left part of the rim, the only part visible inside the handle.
    drawBead(center.x - disc * 0.94f, center.y - disc * 0.34f, radius = 0.5f, color = light)
}

/** A slim drawn load bar; it turns to the warning color above 90 %. */
@Composable
internal fun EclipseBar(load: Int?, modifier: Modifier) {
    val s = LocalPulseStyle.current
    Canvas(modifier) {
        // Too narrow to draw anything readable.
        if (size.width < 16.dp.toPx()) return@Canvas
        val f = ((load ?: 0) / 100f).coerceIn(0f, 1f)
        // f is 0 when load is null, so the bar draws empty rather than skipping.
        drawEclipseLine(f, 0.45f, if (f > 0.9f) s.warn else s.accentBright)
    }
}

/**
 * The FPS ring: a black disc with a gold/blue corona, an arc sweeping the
 * share of the autoTDP target reached, and a bead at the arc's start.
 * mini = the smaller variant.
 */
@Composable
internal fun EclipseRing(fps: Float?, target: Int?, modifier: Modifier, mini: Boolean = false) {
    val s = LocalPulseStyle.current
    val frac = eclipseRingFraction(fps, target)
    Canvas(modifier) {
        // Example: in an 82dp box r = 41 × 0.84 ≈ 34.4dp and the corona reaches ≈ 44.8dp, past r;
        // the corona's gold stop at 0.765 falls just outside the disc (0.765 × 1.3 ≈ 0.99r).
        val r = size.minDimension / 2f * (if (mini) 0.8f else 0.84f)
        // Corona: transparent inside 0.7 of its radius.
        val spread = r * 1.3f
        drawCircle(
            brush = Brush.radialGradient(
                0f to Color.Transparent,
                0.7f to Color.Transparent,
                0.765f to eclipseGold.copy(alpha = if (mini) 0.26f else 0.34f),
                0.83f to eclipseBlue.copy(alpha = 0.13f),
                1f to Color.Transparent,
                center = center,
                radius = spread,
            ),
            radius = spread,
        )
        // The black disc is drawn over the corona so only the ring outside r remains visible.
        drawCircle(Color.Black, r)
        drawCircle(Color.White.copy(alpha = 0.18f), r, style = Stroke(1.1.dp.toPx()))
        val bright = s.accentBright
        val sweep = Brush.sweepGradient(
            0f to Color(0xFFFFE9CC),
            0.25f to eclipseGold,
            0.5f to Color(0xFFBFD8FF),
            0.75f to Color(0xFFE9F2FF),
            1f to Color(0xFFFFE9CC),
            center = center,
        )
        val topLeft = Offset(center.x - r, center.y - r)
        val arc = Size(r * 2f, r * 2f)
        val gold = Stroke(width = (if (mini) 1.5f else 2f).dp.toPx(), cap = StrokeCap.Round)
        // The negative sweep runs the arc counter-clockwise from RING_START; at frac 0 nothing is
        // drawn, at 1 the arc closes on the bead.
        drawArc(sweep, RING_START, -360f * frac, useCenter = false, topLeft = topLeft, size = arc, style = gold)
        // The bead uses the same start angle as the arc, converted to radians, so it always marks
        // where the arc begins.
        val rad = Math.toRadians(RING_START.toDouble())
        drawBead(
            center.x + r * cos(rad).toFloat(),
            center.y + r * sin(rad).toFloat(),
            radius = if (mini) 0.42f else 0.62f,
            color = bright,
        )
    }
}

/**
 * The head: the FPS ring with the number inside, beside a column with the
 * name chip, the FPS trace and the avg/low/ms facts, then a divider.
 */
@Composable
internal fun EclipseHead(stats: OverlayStats, els: Set<OverlayElement>, full: Boolean) {
    val s = LocalPulseStyle.current
    val fpsOn = OverlayElement.FPS in els
    // With FPS on but trend off, the chip sits beside the ring instead of in the trend column.
    val trendOn = OverlayElement.FPS_TREND in els
    val fps = stats.fps
    val nameChip: @Composable () -> Unit = {
        if (full && OverlayElement.SOC_NAME in els) {
            Text(
                text = (stats.socModel ?: "PULSE").uppercase(),
                style = osdLabel(8.5.sp, s.inkDim),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                modifier = fitLine(Modifier, s),
            )
        }
    }
    // Neither FPS nor trend: only the chip, no divider.
    if (!fpsOn && !trendOn) {
        nameChip()
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (fpsOn) {
            val ring = if (full) 82.dp else 74.dp
            val numRef = (if (full) 31 else 28).sp
            Box(Modifier.size(ring), contentAlignment = Alignment.Center) {
                EclipseRing(fps?.fps, stats.autoTdp?.targetFps, Modifier.size(ring))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    val text = fpsText(fps?.fps)
                    // Three or more characters shrink to 88 %.
                    Text(
                        text,
                        style = TextStyle(
                            color = s.ink,
                            fontSize = if (text.length > 2) numRef * 0.88f else numRef,
                            fontWeight = FontWeight.ExtraLight,
                            fontFamily = s.display,
                            lineHeight = numRef,
                            lineHeightStyle = LineHeightStyle(
                                LineHeightStyle.Alignment.Center,
                                LineHeightStyle.Trim.Both,
                            ),
                        ),
                        maxLines = 1,
                        softWrap = false,
                        modifier = Modifier.offset(y = 3.dp),
                    )
                    Text("FPS", style = osdLabel(7.5.sp, s.inkDim), maxLines = 1, modifier = Modifier.offset(y = (-5).dp))
                }
            }
            Spacer(Modifier.width(12.dp))
        }
        if (trendOn) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                nameChip()
                // Without recent samples the trace is skipped and the column holds only the chip
                // and the facts.
                fps?.recentFps?.let { EclipseTrace(it, Modifier.fillMaxWidth().height(24.dp).testTag("osd-fps-trace")) }
                // Facts wrap onto more lines when space runs out; the gap
                // is tighter under a large system font.
                FlowRow(
                    Modifier.testTag("osd-fps-stats"),
                    horizontalArrangement = Arrangement.spacedBy(if (systemFontScale() > 1.05f) 4.dp else 6.dp),
                ) {
                    EclipseFact("avg", fmt1(fps?.avgFps), 30.dp)
                    EclipseFact("low", fpsText(fps?.onePercentLowFps), 21.dp)
                    // The frame-time fact is only shown in the full head.
                    if (full) EclipseFact("ms", fmt1(fps?.frameTimeMs), 28.dp)
                }
            }
        } else {
            nameChip()
        }
    }
    Divider(s)
}

@Composable
private fun EclipseFact(label: String, value: String, slot: Dp) {
    val s = LocalPulseStyle.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = osdMeta(10.5.sp, s.inkFaint), maxLines = 1, softWrap = false)
        Spacer(Modifier.width(4.dp))
        // Fixed-width value cell, scaled with the system font, so changing
        // numbers don't shift the facts after it.
        Text(
            value,
            style = osdMeta(10.5.sp, s.ink),
            maxLines = 1,
            softWrap = false,
            modifier = Modifier.width(slot * systemFontScale()),
        )
    }
}

/**
 * The trace: a stroke across the recent FPS samples, fading in from the
 * left, with a dot on the newest sample. Needs at least two samples.
 */
@Composable
private fun EclipseTrace(values: List<Float>, modifier: Modifier) {
    val s = LocalPulseStyle.current
    val accent = s.accentBright
    if (values.size < 2) return
    val lo = values.min()
    // Example: samples between 58 and 62 span 4, raised to 15, so the trace uses about a quarter
    // of its height instead of filling it.
    val span = (values.max() - lo).coerceAtLeast(15f) // floor: small swings stay small
    Canvas(modifier) {
        // values.size is at least 2 here, so the step never divides by zero; the newest sample
        // lands exactly at the right edge.
        val stepPx = size.width / (values.size - 1)
        val padY = 4.dp.toPx()
        val path = Path()
        // The y axis is flipped so higher FPS draws higher; padY keeps the 5dp glow stroke and the
        // end dot inside the canvas.
        fun y(v: Float) = size.height - ((v - lo) / span).coerceIn(0f, 1f) * (size.height - 2 * padY) - padY
        values.forEachIndexed { i, v -> if (i == 0) path.moveTo(0f, y(v)) else path.lineTo(i * stepPx, y(v)) }
        val brush = Brush.horizontalGradient(
            0f to accent.copy(alpha = 0f),
            0.35f to accent.copy(alpha = 0.45f),
            1f to accent, // newest sample
        )
        // The wide faint stroke is drawn first as a glow under the thin line.
        drawPath(path, brush, alpha = 0.1f, style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawPath(path, brush, style = Stroke(width = 1.3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawCircle(accent, radius = 1.8.dp.toPx(), center = Offset(size.width, y(values.last())))
    }
}

/**
 * The cores, as moons: each core's load is drawn as a moon phase with a
 * load-driven back-glow, spread evenly across the row. With more than two
 * cores, the last two are drawn larger and in gold.
 */
@Composable
internal fun EclipseCores(loads: List<Int>) {
    val s = LocalPulseStyle.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "CORES",
            style = osdLabel(10.sp, s.inkDim),
            modifier = fitLine(Modifier.width(58.dp * systemFontScale()), s),
            maxLines = 1,
            softWrap = false,
        )
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            loads.forEachIndexed { i, pct ->
                val warm = loads.size > 2 && i >= loads.size - 2
                val lit = if (warm) eclipseGold else lerp(s.accentBright, Color(0xFFEFF4FF), 0.5f)
                Canvas(Modifier.size(if (warm) 21.dp else 18.dp)) { drawMoon(pct, lit) }
            }
        }
    }
}

private fun DrawScope.drawMoon(load: Int, lit: Color) {
    val r = size.minDimension / 2f - 1.6.dp.toPx()
    val phase = moonPhase(load)
    // The glow alpha follows load directly: 0 at idle, 0.26 at full load.
    val bright = (load / 100f).coerceIn(0f, 1f)
    // Back-glow grows with load.
    val glow = r * 1.45f
    drawCircle(
        brush = Brush.radialGradient(
            0.72f to lit.copy(alpha = 0.26f * bright),
            1f to Color.Transparent,
            center = center,
            radius = glow,
        ),
        radius = glow,
    )
    // The dark disc.
    drawCircle(Color(0xFF15171B), r)
    // The lit part: the left half circle closed by the terminator ellipse,
    // swept one way or the other depending on [MoonPhase.gibbous].
    val disc = Path().apply {
        // The first arc traces the left half from bottom to top, 90° through 180° to 270°.
        arcTo(Rect(center.x - r, center.y - r, center.x + r, center.y + r), 90f, 180f, forceMoveTo = true)
        val rx = r * phase.ellipse
        // Starting at the top, a positive sweep bulges the terminator right (gibbous, more than
        // half lit); a negative sweep bulges it left, shrinking the lit part to a crescent. At
        // ellipse 0 the terminator is the vertical diameter.
        arcTo(
            Rect(center.x - rx, center.y - r, center.x + rx, center.y + r),
            -90f,
            if (phase.gibbous) 180f else -180f,
            forceMoveTo = false,
        )
        close()
    }
    drawPath(disc, Brush.horizontalGradient(listOf(lit, lit.copy(alpha = 0.86f)), startX = center.x - r, endX = center.x + r))
    // Faint outline of the whole disc.
    drawCircle(lit.copy(alpha = 0.4f), r, style = Stroke(0.8.dp.toPx()))
}

/**
 * The name card: a divider, then the autoTDP or profile name with the
 * optional session timer, then the autoTDP meta line and, with [caps], the
 * current CPU/GPU caps. Without a name and without a timer nothing is drawn.
 */
@Composable
internal fun EclipseTitleCard(stats: OverlayStats, els: Set<OverlayElement>, showTimer: Boolean, caps: Boolean = false) {
    val s = LocalPulseStyle.current
    val auto = stats.autoTdp
    val onAuto = OverlayElement.AUTOTDP in els
    val name = when {
        !onAuto -> null
        // With autoTDP active the card always reads "AUTOTDP", even if a profile label is set.
        auto != null -> "AUTOTDP"
        stats.profileLabel.isNotBlank() -> stats.profileLabel.uppercase()
        else -> null
    }
    // A null name with the timer on still draws the card, with an empty name and the timer.
    if (name == null && !showTimer) return
    Divider(s)
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The name takes the row's remaining width.
            FitText(
                name ?: "",
                TextStyle(
                    color = s.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = s.title,
                    letterSpacing = 0.36.em,
                ),
                fitLine(trimTracking(Modifier.weight(1f), 15.sp, 0.36f), s),
                overflow = TextOverflow.Ellipsis,
            )
            if (showTimer) {
                Spacer(Modifier.width(8.dp))
                val t = formatTimer(stats.sessionElapsedMs)
                Text(t, style = osdMeta(11.sp, s.inkDim), maxLines = 1, softWrap = false)
            }
        }
        if (onAuto && auto != null) {
            // Bias, target and, with caps, the learning state.
            val meta = listOfNotNull(
                auto.biasLabel,
                if (auto.targetFps <= 0) "max" else "${auto.targetFps} fps",
                if (!caps) null else if (auto.learned) "tuned" else "learning ${auto.learningPercent} %",
            ).joinToString("  ·  ")
            FitText(meta, osdMeta(10.5.sp, s.inkDim), Modifier.fillMaxWidth())
            if (caps) {
                val cpu = auto.cpuClusters.joinToString(" ") { "${it.capPercent}%" }
                val gpu = auto.gpuCapPercent?.let { "   GPU $it%" } ?: ""
                FitText(
                    "Caps  CPU $cpu$gpu" + if (auto.primeParked) "   parked" else "",
                    osdMeta(10.5.sp, s.inkDim),
                    Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
