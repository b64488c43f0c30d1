package com.dordenia.pulse.ui.v2

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

private val HeatStops = listOf(
    0.00f to Color(0xFF9A1A10),
    0.30f to Color(0xFFD02B16),
    0.58f to Color(0xFFF54B28),
    0.82f to Color(0xFFFF8A3D),
    1.00f to Color(0xFFFFD39A),
)

/** The shared heat ramp (deep red → pale amber). t is clamped. */
fun heat(t: Float): Color {
    val f = t.coerceIn(0f, 1f)
    for (i in 1 until HeatStops.size) {
        val (e, ce) = HeatStops[i]
        val (s, cs) = HeatStops[i - 1]
        // Returns at the first stop at or above f; f is clamped to 0..1, so the first segment also
        // covers f = 0 and the final return is reached only if the last stop were below 1.
        if (f <= e) return lerp(cs, ce, (f - s) / (e - s))
    }
    return HeatStops.last().second
}

/** Star mark: ember glow around a bright core, or a faint outline when [on] is false. */
fun DrawScope.drawStarMark(c: Offset, r: Float, on: Boolean) {
    if (!on) {
        drawCircle(
            color = Unlit.copy(alpha = 0.40f),
            radius = r, center = c,
            style = Stroke(width = 1.4.dp.toPx()),
        )
        return
    }
    drawCircle(
        brush = Brush.radialGradient(
            0f to Ember.copy(alpha = 0.45f),
            0.45f to Ember.copy(alpha = 0.16f),
            1f to Color.Transparent,
            center = c, radius = r * 2.3f,
        ),
        radius = r * 2.3f, center = c,
    )
    drawCircle(
        brush = Brush.radialGradient(
            0f to Color(0xFFFFE9CF),
            0.34f to Color(0xFFFFB36B),
            0.72f to Color(0xFFF65A2E),
            1f to Color(0xFFC92A14),
            center = c, radius = r,
        ),
        radius = r, center = c,
    )
}

/**
 * Paints a faint ember glow rising from the bottom edge. [at] positions the limb
 * (0 = left edge, 1 = right edge); [height] is how high the glow reaches and
 * [strength] scales its intensity.
 */
fun DrawScope.drawLimb(at: Float, height: Float, strength: Float) {
    val c = Offset(size.width * at, size.height)
    val r = size.width * 0.75f
    // The unit circle of radius r is squashed vertically around the bottom-centre point, so the
    // glow reaches exactly [height] above the bottom edge while keeping the full width.
    clipRect { scale(scaleX = 1f, scaleY = height / r, pivot = c) {
        drawCircle(
            brush = Brush.radialGradient(
                0f to Color(0xFFFF6A35).copy(alpha = strength * 0.42f),
                0.18f to Color(0xFFE0301A).copy(alpha = strength * 0.26f),
                0.45f to Color(0xFFB01810).copy(alpha = strength * 0.10f),
                1f to Color.Transparent,
                center = c, radius = r,
            ),
            radius = r, center = c,
        )
    } }
}

/**
 * Ember rim-light: a faint hairline outline, plus a hot segment along the
 * bottom edge that peaks at horizontal position [at].
 */
fun Modifier.emberRim(corner: Dp, at: Float = 0.72f, strength: Float = 1f): Modifier =
    drawWithCache {
        val sw = 1.dp.toPx()
        val radiusPx = corner.toPx()
        val faint = Brush.verticalGradient(
            listOf(Color.White.copy(alpha = 0.10f), Unlit.copy(alpha = 0.13f)),
        )
        val hot = Brush.horizontalGradient(
            0f to Color.Transparent,
            (at - 0.55f).coerceAtLeast(0.02f) to Color(0xFFB3200F).copy(alpha = 0.35f * strength),
            (at - 0.16f) to Color(0xFFFF5A2E).copy(alpha = 0.9f * strength),
            at to Color(0xFFFFD9AE).copy(alpha = 1f * strength),
            (at + 0.12f).coerceAtMost(0.97f) to Color(0xFFFF5A2E).copy(alpha = 0.8f * strength),
            1f to Color.Transparent,
        )
        onDrawWithContent {
            drawContent()
            drawRoundRect(
                brush = faint,
                topLeft = Offset(sw / 2, sw / 2),
                size = androidx.compose.ui.geometry.Size(size.width - sw, size.height - sw),
                cornerRadius = CornerRadius(radiusPx),
                style = Stroke(width = sw),
            )
            // Hot segment, clipped to the bottom band only.
            clipRect(
                top = size.height - radiusPx * 0.55f,
                clipOp = androidx.compose.ui.graphics.ClipOp.Intersect,
            ) {
                drawRoundRect(
                    brush = hot,
                    topLeft = Offset(sw / 2, sw / 2),
                    size = androidx.compose.ui.geometry.Size(size.width - sw, size.height - sw),
                    cornerRadius = CornerRadius(radiusPx),
                    style = Stroke(width = sw * 1.5f),
                )
            }
        }
    }

/**
 * Segmented tick strip. Lit ticks take their color from [litColor] by their
 * position along the strip (0..1); the rest use [unlitColor].
 *
 * [fraction] is the portion of the strip lit (null = fully unlit), [marker] an
 * optional position (0..1) painted as a vertical needle over the ticks.
 */
fun DrawScope.drawTicks(
    fraction: Float?,
    marker: Float? = null,
    markerColor: Color = Color(0xFFFFF3EC),
    tick: Dp = 2.dp,
    gap: Dp = 2.dp,
    litColor: (Float) -> Color = ::heat,
    unlitColor: Color = Unlit.copy(alpha = 0.13f),
) {
    val tickW = tick.toPx()
    val pitch = tickW + gap.toPx()
    // Adding one gap to the width counts the last tick, which needs no trailing gap: width 98px
    // with 4px ticks and 2px gaps gives (98 + 2) / 6 = 16 ticks.
    val count = ((size.width + gap.toPx()) / pitch).toInt()
    // Fewer than two ticks would make count - 1 zero and the step a division by zero.
    if (count < 2) return
    // Spreads the leftover width so the first tick sits at x = 0 and the last ends exactly at the
    // right edge; e.g. width 100px, tick 4px, 12 ticks gives a step of 96 / 11 ≈ 8.7px.
    val step = (size.width - tickW) / (count - 1)
    val lit = (fraction ?: 0f).coerceIn(0f, 1f) * count
    val corner = CornerRadius(tickW / 2f)
    repeat(count) { i ->
        val isLit = i + 0.5f <= lit
        drawRoundRect(
            color = if (isLit) litColor(i / (count - 1f)) else unlitColor,
            topLeft = Offset(i * step, 0f),
            size = androidx.compose.ui.geometry.Size(tickW, size.height),
            cornerRadius = corner,
        )
    }
    if (marker != null) {
        val x = (marker.coerceIn(0f, 1f) * size.width)
        val ov = 3.dp.toPx() // overhang beyond the strip's top and bottom
        drawLine(
            color = markerColor,
            start = Offset(x, -ov),
            end = Offset(x, size.height + ov),
            strokeWidth = 1.6.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

private const val RING_TICKS = 48

/**
 * Ring of [RING_TICKS] radial ticks starting at 12 o'clock, clockwise; the
 * first [fraction] of them are lit along the heat ramp.
 */
fun DrawScope.drawTickRing(fraction: Float?) {
    val track = size.minDimension / 2f - 2.dp.toPx()
    val inner = track - 6.dp.toPx()
    val lit = (fraction ?: 0f).coerceIn(0f, 1f)
    val litTicks = lit * RING_TICKS
    for (i in 0 until RING_TICKS) {
        // Subtracting a quarter turn moves tick 0 from 3 o'clock to 12 o'clock; positive angles
        // run clockwise because screen y grows downward.
        val a = (i * 2.0 * Math.PI / RING_TICKS - Math.PI / 2).toFloat()
        val dir = Offset(cos(a), sin(a))
        // Colour follows the tick's position on the ring, not the lit fraction, so tick 47 always
        // takes the palest stop even when only a few ticks are lit.
        val color = if (i + 0.5f <= litTicks) heat(i / (RING_TICKS - 1f)) else
            Unlit.copy(alpha = 0.14f)
        drawLine(
            color = color,
            start = center + dir * inner,
            end = center + dir * track,
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Draws [values] as a line across the full width, each mapped to a y
 * coordinate by [y], with an optional gradient fill beneath and a glowing dot
 * at the last value.
 */
fun DrawScope.drawEmberTrace(values: List<Float>, y: (Float) -> Float, fill: Boolean) {
    // A single value has no second point to draw a line to, and would make the step divide by
    // zero.
    if (values.size < 2) return
    val step = size.width / (values.size - 1)
    val line = Path()
    values.forEachIndexed { i, v ->
        if (i == 0) line.moveTo(0f, y(v)) else line.lineTo(i * step, y(v))
    }
    if (fill) {
        val ground = Path()
        // Copies the line and closes it along the bottom edge to form the fill shape; the stroked
        // line itself stays open.
        ground.addPath(line)
        ground.lineTo(size.width, size.height)
        ground.lineTo(0f, size.height)
        ground.close()
        drawPath(
            path = ground,
            brush = Brush.verticalGradient(listOf(Ember.copy(alpha = 0.22f), Color.Transparent)),
        )
    }
    val b = Brush.horizontalGradient(
        0f to EmberDeep.copy(alpha = 0.55f),
        0.45f to Ember,
        0.86f to EmberAmber,
        1f to Color(0xFFFFE9CF),
    )
    drawPath(
        path = line,
        brush = b,
        style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
    // The dot sits at the right edge because the last value is always placed at x = size.width.
    val end = Offset(size.width, y(values.last()))
    drawCircle(color = Ember.copy(alpha = 0.35f), radius = 5.dp.toPx(), center = end)
    drawCircle(color = Color(0xFFFFE9CF), radius = 2.2.dp.toPx(), center = end)
}

val Ember = Color(0xFFF2452A)
val EmberAmber = Color(0xFFFFA75E)
val EmberDeep = Color(0xFF8E1508)
val Unlit = Color(0xFFFF9A80)

val EmberFill: Brush = Brush.verticalGradient(listOf(Color(0xFFE03A20), Color(0xFFCB2B16)))
