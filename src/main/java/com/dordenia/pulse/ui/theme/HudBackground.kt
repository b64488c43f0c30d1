package com.dordenia.pulse.ui.theme

import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.dordenia.pulse.R
import com.dordenia.pulse.model.PulseThemeId
import kotlinx.coroutines.delay
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

// ---------------------------------------------------------------------------
//  Crimson title card — wide canvas placement.
//  The art is cover-scaled and shifted horizontally so it sits right of the
//  chip; [chipRight] is the chip's right edge on screen, and a width-based
//  position is the fallback when it is unknown.
//  Fractions are of the drawn image.
// ---------------------------------------------------------------------------
const val CRIMSON_STAR_X = 0.6063f      // star centre x, fraction of drawn width
const val CRIMSON_STAR_Y = 0.4559f      // star centre y, fraction of drawn height
const val CRIMSON_STAR_R = 0.1099f      // star half-span, fraction of drawn width
const val CRIMSON_LOOP_REACH = 0.70f    // distance past the chip gap, in units of the wide radius
const val CRIMSON_WIDE_R = 0.150f       // wide radius, fraction of drawn width
const val CRIMSON_WIDE_X = 0.7299f      // wide anchor x, fraction of drawn width
const val CRIMSON_WIDE_DEFAULT = 0.712f // anchor as fraction of canvas width when the chip position is unknown

private const val ECLIPSE_STAR_X = 0.64f
private const val ECLIPSE_STAR_Y = 0.14f

/**
 * Returns a pseudo-random fraction in [0, 1) from sin; defined here but not called in this file.
 */
private fun hash(n: Float): Float {
    val s = sin(n) * 43758.5453f
    return s - floor(s)
}

/**
 * Animated background for the pulse themes.
 * [content] is drawn on top. State (nodes) is remembered; motion is time-driven.
 */
@Composable
fun HudBackground(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val base = cs.background
    val baseHi = cs.surfaceContainerLow
    val accent = cs.primary        // accent line color
    val accent2 = cs.secondary     // warm counterpoint
    val accent3 = cs.tertiary

    val themeId = LocalPulseThemeId.current
    val isAdAstra = themeId == PulseThemeId.ADASTRA
    val isEclipse = themeId == PulseThemeId.ECLIPSE
    val isCrimson = themeId == PulseThemeId.CRIMSON
    // Random node network, seeded from the clock and remembered across recompositions.
    val nodes = remember {
        val r = Random(System.nanoTime())
        // 16 to 22 nodes inclusive.
        val count = r.nextInt(7) + 16
        List(count) {
            HudNode(
                x = r.nextFloat(),
                y = r.nextFloat(),
                ampX = 0.012f + r.nextFloat() * 0.03f,
                ampY = 0.012f + r.nextFloat() * 0.03f,
                phaseX = r.nextFloat(),
                phaseY = r.nextFloat(),
                freqX = r.nextInt(2) + 1,
                freqY = r.nextInt(2) + 1,
                emitter = r.nextFloat() < 0.32f,
                emitSpeed = r.nextInt(3) + 1,
                emitPhase = r.nextFloat(),
            )
        }
    }
    val roninRenderer = remember { RoninRenderer() }
    val astraRenderer = remember { AstraRenderer() }
    val astraArt = if (isAdAstra) ImageBitmap.imageResource(R.drawable.astra_gargantua) else null
    val eclipseArt = if (isEclipse) ImageBitmap.imageResource(R.drawable.eclipse_world) else null
    val config = LocalConfiguration.current
    // Decided from the screen configuration, not the canvas, so a Box smaller than the screen
    // still follows the screen's shape.
    val crimsonTall = crimsonTallPicture(
        config.screenWidthDp,
        config.screenHeightDp,
    )
    val crimsonArt = if (isCrimson) {
        ImageBitmap.imageResource(
            if (crimsonTall) R.drawable.crimson_world_tall else R.drawable.crimson_world,
        )
    } else null

    // Lifecycle-aware animation clock: repeatOnLifecycle stops producing (and recompositions
    // stop) when the lifecycle leaves STARTED. Eclipse and Crimson are static, so no clock runs.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on themeId as well as lifecycle so switching themes restarts or stops the clock.
    val animTime by produceState(0f, lifecycle, themeId) {
        // For Eclipse and Crimson the producer returns at once, animTime stays 0 and the static
        // art never redraws from a clock.
        if (themeId != PulseThemeId.ECLIPSE && themeId != PulseThemeId.CRIMSON) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // Wrapping every two hours keeps the seconds value small so Float keeps enough
                    // precision for smooth motion; the wrap causes one visible jump.
                    value = (SystemClock.uptimeMillis() % 7_200_000L) / 1000f
                    // About 30 frames per second; each new value triggers a redraw.
                    delay(33L)
                }
            }
        }
    }

    Box(
        modifier
            .fillMaxSize()
            .drawBehind {
                if (eclipseArt != null) {
                    drawEclipse(this, eclipseArt)
                    // Static themes return early, so no gradient base or vignette is drawn over
                    // them.
                    return@drawBehind
                }
                if (crimsonArt != null) {
                    if (crimsonTall) {
                        drawCrimsonTall(this, crimsonArt)
                    } else {
                        // chipRight is read at draw time from a shared holder; null selects the
                        // width-based fallback.
                        drawCrimsonWide(this, crimsonArt, CrimsonStarGap.chipRight, 16.dp.toPx())
                    }
                    return@drawBehind
                }
                val time = animTime
                // Animation phase over a 22 s cycle
                val t = (time % 22f) / 22f

                val w = size.width
                val h = size.height
                val twoPi = 6.2831855f

                // Dark gradient base
                drawRect(
                    Brush.verticalGradient(
                        0f to base,
                        0.5f to baseHi,
                        1f to base,
                    )
                )

                when (themeId) {
                    PulseThemeId.ADASTRA -> {
                        if (astraArt != null) with(astraRenderer) { draw(time, astraArt) }
                    }
                    PulseThemeId.CYBERPUNK -> drawNeonGrid(this, w, h, t,
                        accent = accent, accent2 = accent2)
                    PulseThemeId.RONIN -> with(roninRenderer) { draw(time) }
                    else -> {
                        val pulse = 0.06f + sin(t * twoPi) * 0.02f
                        drawRect(
                            Brush.radialGradient(
                                listOf(accent.copy(alpha = pulse), Color.Transparent),
                                center = Offset(w * 0.5f, h * 0.38f),
                                radius = w * 0.85f,
                            )
                        )

                        val pts = nodes.map { n ->
                            val x = (n.x + n.ampX * sin((n.freqX * t + n.phaseX) * twoPi)) * w
                            val y = (n.y + n.ampY * sin((n.freqY * t + n.phaseY) * twoPi)) * h
                            Offset(x, y)
                        }
                        val linkDist = min(w, h) * 0.22f
                        // Pairs are visited once each, O(n²) but bounded by at most 22 nodes.
                        for (i in pts.indices) {
                            for (j in i + 1 until pts.size) {
                                val dx = pts[i].x - pts[j].x
                                val dy = pts[i].y - pts[j].y
                                val d = sqrt(dx * dx + dy * dy)
                                if (d < linkDist) {
                                    // Link alpha fades linearly from 0.085 at zero distance to 0
                                    // at linkDist.
                                    val a = (1f - d / linkDist) * 0.085f
                                    drawLine(accent.copy(alpha = a), pts[i], pts[j], strokeWidth = 1f)
                                }
                            }
                        }
                        nodes.forEachIndexed { i, node ->
                            val p = pts[i]
                            if (node.emitter) {
                                // Ring phase repeats emitSpeed times per cycle; radius grows to
                                // 1.6×linkDist while alpha falls to zero.
                                val frac = (node.emitSpeed * t + node.emitPhase) % 1f
                                val rr = 1.6f * linkDist * frac
                                val ra = (1f - frac) * 0.07f
                                // Nearly invisible rings are skipped to save the draw.
                                if (ra > 0.004f) {
                                    drawCircle(accent2.copy(alpha = ra), rr, p, style = Stroke(width = 1.5f))
                                }
                                drawCircle(accent.copy(alpha = 0.30f), 2.6f, p)
                            } else {
                                drawCircle(accent.copy(alpha = 0.16f), 1.8f, p)
                            }
                        }

                        // The pulse centre sweeps from -0.15w to 1.15w, so it enters and leaves
                        // fully off screen.
                        drawPulseWave(this, w, h * 0.82f, twoPi, t * (w * 1.3f) - w * 0.15f,
                            w * 0.14f, w * 0.06f, h * 0.05f, accent)
                    }
                }

                // Vignette
                drawRect(
                    Brush.radialGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.40f)),
                        center = Offset(w * 0.5f, h * 0.5f),
                        radius = max(w, h) * 0.70f,
                    )
                )
            },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** Glowing pulse traveling left->right across a given baseline. */
private fun drawPulseWave(
    d: DrawScope,
    w: Float,
    baseY: Float,
    twoPi: Float,
    cx: Float,
    sigma: Float,
    wavelength: Float,
    amp: Float,
    color: Color,
) {
    val path = Path()
    var first = true
    val twoSigmaSq = 2f * sigma * sigma
    var x = 0f
    while (x <= w) {
        val dx = x - cx
        // Gaussian envelope confines the ripple to about ±3 sigma around cx; elsewhere the line is
        // flat at baseY.
        val env = exp(-(dx * dx) / twoSigmaSq)
        val y = baseY + sin(dx / wavelength * twoPi) * amp * env
        if (first) { path.moveTo(x, y); first = false } else path.lineTo(x, y)
        // Sampled every 3 px; the last sample may stop up to 3 px short of w.
        x += 3f
    }
    // soft glow under the wave
    d.drawPath(path, color.copy(alpha = 0.05f), style = Stroke(width = 8f))
    d.drawPath(path, color.copy(alpha = 0.22f), style = Stroke(width = 1.8f))
    d.drawCircle(color.copy(alpha = 0.45f), 3.2f, Offset(cx, baseY))
}

/** Cyberpunk synthwave: perspective grid floor + horizon glow + scanline. */
private fun drawNeonGrid(
    d: DrawScope,
    w: Float,
    h: Float,
    t: Float,
    accent: Color,
    accent2: Color,
) {
    val horizonY = h * 0.52f
    val vanishX = w * 0.5f
    val vanish = Offset(vanishX, horizonY)

    // Vertical lines converging to vanishing point
    val vLines = 12
    for (i in 0..vLines) {
        val f = i.toFloat() / vLines
        // Bottom ends span 2.4 canvas widths so the outer lines leave the screen at the sides.
        val xBottom = (f - 0.5f) * w * 2.4f + vanishX
        d.drawLine(
            accent.copy(alpha = 0.10f),
            Offset(xBottom, h),
            vanish,
            strokeWidth = 1f,
        )
    }

    // Horizontal lines with perspective spacing, scrolling downward
    val hLines = 16
    // Three scroll cycles per 22 s period keep the loop seamless.
    val scroll = (t * 3f) % 1f
    for (i in 0 until hLines) {
        // Modulo wraps lines from near back to far; u squared crowds them toward the horizon.
        val u = (i.toFloat() / hLines + scroll) % 1f // 0 far -> 1 near
        val y = horizonY + (h - horizonY) * (u * u)
        val a = 0.04f + u * 0.14f
        val lineColor = if (i % 2 == 0) accent else accent2
        d.drawLine(lineColor.copy(alpha = a), Offset(0f, y), Offset(w, y), strokeWidth = 1f)
    }

    // Horizon glow
    d.drawRect(
        Brush.verticalGradient(
            listOf(Color.Transparent, accent2.copy(alpha = 0.10f)),
            startY = horizonY - h * 0.18f,
            endY = horizonY,
        ),
        topLeft = Offset(0f, horizonY - h * 0.18f),
        size = Size(w, h * 0.18f),
    )

    // Horizon line
    d.drawLine(accent.copy(alpha = 0.55f), Offset(0f, horizonY), Offset(w, horizonY), strokeWidth = 1.6f)

    // Scanline sweep
    val sl = (t * 2f) % 1f
    val sy = sl * h
    d.drawRect(accent.copy(alpha = 0.05f), topLeft = Offset(0f, sy - 10f), size = Size(w, 20f))
    d.drawLine(accent.copy(alpha = 0.20f), Offset(0f, sy), Offset(w, sy), strokeWidth = 1.5f)
}

/** Eclipse: static artwork, cover-scaled; the overflow is split by
 *  [ECLIPSE_STAR_X] horizontally and [ECLIPSE_STAR_Y] vertically. */
private fun drawEclipse(d: DrawScope, art: ImageBitmap) {
    d.drawRect(Color.Black)
    // Cover scale: the larger ratio fills both axes, overflowing in one.
    val scale = max(d.size.width / art.width, d.size.height / art.height)
    val rw = (art.width * scale).roundToInt()
    val rh = (art.height * scale).roundToInt()
    d.drawImage(
        image = art,
        dstOffset = IntOffset(
            ((d.size.width - rw) * ECLIPSE_STAR_X).roundToInt(),
            ((d.size.height - rh) * ECLIPSE_STAR_Y).roundToInt(),
        ),
        dstSize = IntSize(rw, rh),
        filterQuality = FilterQuality.High,
    )
}

/** Crimson wide placement, pure geometry in px. The art is cover-scaled; [chipRight] is the
 *  chip's right edge in canvas px (null = fallback width-based placement) and [gap] the space
 *  after it. [w]/[h] are the canvas size, [artW]/[artH] the art size.
 *  Returns [left, top, drawW, drawH]. */
fun crimsonWidePlacement(
    w: Float, h: Float, artW: Float, artH: Float,
    chipRight: Float?, gap: Float,
): FloatArray {
    val s = max(w / artW, h / artH)
    val drawW = artW * s
    val drawH = artH * s
    val rPx = CRIMSON_WIDE_R * drawW
    val targetX = if (chipRight != null) {
        // The anchor sits past the chip by the gap plus 0.70 of the wide radius, so it scales with
        // the drawn art, not the screen.
        chipRight + gap + CRIMSON_LOOP_REACH * rPx
    } else {
        CRIMSON_WIDE_DEFAULT * w
    }
    // Keep the canvas covered
    val left = (targetX - CRIMSON_WIDE_X * drawW).coerceIn(min(w - drawW, 0f), 0f)
    // Vertical overflow (h - drawH, zero or negative) is split 14% above and 86% below, keeping
    // the upper part of the art in view.
    val drawTop = (h - drawH) * 0.14f
    return floatArrayOf(left, drawTop, drawW, drawH)
}

private fun drawCrimsonWide(d: DrawScope, art: ImageBitmap, chipRight: Float?, chipGap: Float) {
    d.drawRect(Color.Black)
    val p = crimsonWidePlacement(d.size.width, d.size.height,
        art.width.toFloat(), art.height.toFloat(), chipRight, chipGap)
    val (left, drawTop, drawW, drawH) = p
    d.drawImage(
        image = art,
        dstOffset = IntOffset(left.roundToInt(), drawTop.roundToInt()),
        dstSize = IntSize(drawW.roundToInt(), drawH.roundToInt()),
        filterQuality = FilterQuality.High,
    )
}

// ---------------------------------------------------------------------------
//  Crimson title card — TALL canvas (narrow portrait screen).
//  width < height * 1.5 takes this path; see [crimsonTallPicture]. The art is
//  scaled and shifted so the star lands near TALL_X/TALL_Y.
// ---------------------------------------------------------------------------
const val CRIMSON_TALL_X = 0.62f     // star centre target x, fraction of canvas width
const val CRIMSON_TALL_Y = 0.30f     // star centre target y, fraction of canvas height
const val CRIMSON_TALL_R = 0.115f    // star half-span target, fraction of canvas width

/** True when the screen is narrow enough for the tall composite, false for the
 *  wide composite. Uses the screen configuration rather than the canvas size. */
fun crimsonTallPicture(widthDp: Int, heightDp: Int): Boolean =
    widthDp < heightDp * 1.5f

/** Tall-canvas placement: scales the art so the star spans at least [CRIMSON_TALL_R] of the
 *  width (and the canvas stays covered), then aims the star at (CRIMSON_TALL_X, _Y) within
 *  the covering bounds. Returns [left, top, drawW, drawH]. */
fun crimsonTallPlacement(w: Float, h: Float, artW: Float, artH: Float): FloatArray {
    val rTarget = CRIMSON_TALL_R * w                 // star px target
    // Drawn star half-span is CRIMSON_STAR_R * artW * scale, so this scale makes it equal rTarget.
    val sAlp = rTarget / (CRIMSON_STAR_R * artW)     // size star to target
    val sCov = max(w / artW, h / artH)               // cover the canvas
    // Taking the larger scale satisfies both rules; e.g. w=400, artW=1000, artH=2000, h=900: sAlp
    // = 46/109.9 ≈ 0.419, sCov = max(0.4, 0.45) = 0.45, so the cover scale wins.
    val scale = max(sAlp, sCov)                      // big enough for both
    val drawW = artW * scale
    val drawH = artH * scale
    // Same clamp as the wide path: the star is aimed at CRIMSON_TALL_X but the art is never pulled
    // off a canvas edge, so a target near an edge leaves the star short of it.
    val left = (CRIMSON_TALL_X * w - CRIMSON_STAR_X * drawW).coerceIn(min(w - drawW, 0f), 0f)
    // Vertical clamp: drawH >= h by the cover scale, so top stays within [h - drawH, 0]; float
    // rounding can leave drawH a hair short of h, and min keeps the range from going empty.
    val top = (CRIMSON_TALL_Y * h - CRIMSON_STAR_Y * drawH).coerceIn(min(h - drawH, 0f), 0f)
    return floatArrayOf(left, top, drawW, drawH)
}

private fun drawCrimsonTall(d: DrawScope, art: ImageBitmap) {
    d.drawRect(Color.Black)
    val p = crimsonTallPlacement(d.size.width, d.size.height, art.width.toFloat(), art.height.toFloat())
    val (left, top, drawW, drawH) = p
    d.drawImage(
        image = art,
        dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
        dstSize = IntSize(drawW.roundToInt(), drawH.roundToInt()),
        filterQuality = FilterQuality.High,
    )
}
