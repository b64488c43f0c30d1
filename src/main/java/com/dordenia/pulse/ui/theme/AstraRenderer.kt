package com.dordenia.pulse.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Draws the Astra background: the star-field art under a slow breathing zoom and drift,
 * with twinkles anchored to the art and soft bokeh orbs floating over the whole canvas.
 */
class AstraRenderer {
    private class Twinkle(
        val x: Float,
        val y: Float,
        val r: Float,
        val period: Float,
        val phase: Float
    )

    private class Bokeh(
        val x: Float,
        val y: Float,
        val r: Float,
        val color: Color,
        val alpha: Float,
        val period: Float,
        val phase: Float
    )

    // Fixed seed, so placement and traits are the same on every run; drawn once up front,
    // not per frame.
    private val rnd = Random(618)

    /**
     * Drawn before the bokeh, so both lists depend on this order of random calls from the shared
     * seed.
     */
    private val twinkles = List(9) {
        Twinkle(
            x = 0.03f + rnd.nextFloat() * 0.45f,
            y = 0.04f + rnd.nextFloat() * 0.4f,
            r = 1.6f + rnd.nextFloat() * 1.6f,
            period = 3.5f + rnd.nextFloat() * 4.0f,
            phase = rnd.nextFloat() * 10f
        )
    }

    private val bokeh = List(7) {
        val palette = listOf(
            Color(0xFFFFD9A8),
            Color(0xFFCFE6FF),
            Color.White
        )
        Bokeh(
            x = 0.08f + rnd.nextFloat() * 0.84f,
            y = 0.62f + rnd.nextFloat() * 0.32f,
            r = 0.006f + rnd.nextFloat() * 0.011f,
            color = palette[rnd.nextInt(palette.size)],
            alpha = 0.05f + rnd.nextFloat() * 0.07f,
            period = 70f + rnd.nextInt(41),
            phase = rnd.nextFloat() * 60f
        )
    }

    fun DrawScope.draw(tau: Float, art: ImageBitmap) {
        val w = size.width
        val h = size.height

        // Cover-fit the art, then apply a slow breathing zoom and drift to it as one unit.
        val baseScale = max(w / art.width.toFloat(), h / art.height.toFloat()) * 1.05f
        // A period of 110 time units gives a zoom swing of plus or minus 1.2 percent.
        val drift = 1f + 0.012f * sin(tau * (2f * Math.PI.toFloat()) / 110f)
        val scale = baseScale * drift
        // Horizontal and vertical drift use periods of 90 and 130 and a 1.1 radian offset, so the
        // motion never repeats as a simple loop.
        val dx = w * 0.011f * sin(tau * (2f * Math.PI.toFloat()) / 90f)
        val dy = h * 0.008f * sin(tau * (2f * Math.PI.toFloat()) / 130f + 1.1f)
        val imgW = art.width * scale
        val imgH = art.height * scale
        // Places the art's overflow so 35 percent of it lies off the left edge. For example, with
        // w 1000 and imgW 1100, left is -100 + 35 = -65 before drift.
        val renderLeft = w - imgW + (imgW - w) * 0.35f + dx
        val renderTop = h - imgH + (imgH - h) * 0.4f + dy

        // Translation comes first, then scaling about the origin, so drawAt below maps art
        // fractions with the same left, top and size.
        withTransform({
            translate(renderLeft, renderTop)
            this.scale(scale, scale, Offset.Zero)
        }) {
            drawImage(art)
        }

        fun drawAt(fx: Float, fy: Float): Offset =
            Offset(renderLeft + fx * imgW, renderTop + fy * imgH)

        // Twinkles -- soft pinpricks anchored to the art, each breathing opacity on its
        // own independent phase.
        for (tw in twinkles) {
            // Opacity stays between 0.15 and 1.0, so a twinkle never fully vanishes.
            val opacity = 0.15f + 0.85f * (
                0.5f - 0.5f * cos((tau + tw.phase) / tw.period * (2f * Math.PI.toFloat()))
            )
            val center = drawAt(tw.x, tw.y)
            // Multiplying by scale keeps the twinkle size tied to the art's zoom.
            val radiusPx = tw.r * scale * 2.2f
            drawCircle(
                brush = Brush.radialGradient(
                    colorStops = arrayOf(
                        0f to Color.White.copy(alpha = 0.9f * opacity),
                        0.25f to Color(0xFFDCEBFF).copy(alpha = 0.35f * opacity),
                        1f to Color.Transparent
                    ),
                    center = center,
                    radius = radiusPx * 3f
                ),
                radius = radiusPx * 3f,
                center = center
            )
        }

        // Bokeh -- soft orbs drifting a slow diagonal on an eased ping-pong. They are placed
        // on the full canvas, not mapped through the art's transform like the twinkles.
        for (b in bokeh) {
            // Period is 70 to 110 units, and one ping-pong leg is a full period, so an orb moves
            // out and back over two periods.
            val eased = ease(pingPong((tau + b.phase) / b.period))
            val cx = (b.x - 0.08f * eased) * w
            val cy = (b.y + 0.03f * eased) * h
            // Radius follows canvas width only, so orbs keep a round size whatever the aspect
            // ratio.
            val r = b.r * w
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        b.color.copy(alpha = b.alpha),
                        b.color.copy(alpha = b.alpha * 0.6f),
                        Color.Transparent
                    ),
                    center = Offset(cx, cy),
                    radius = r * 1.6f
                ),
                radius = r * 1.6f,
                center = Offset(cx, cy)
            )
        }
    }

    private companion object {
        /** Linear 0-1-0 ping-pong with period 2. */
        fun pingPong(x: Float): Float {
            // Adding 2 and taking the remainder again keeps negative inputs in 0 to 2; for
            // example, -0.5 becomes 1.5, then 0.5.
            val m = ((x % 2f) + 2f) % 2f
            return if (m <= 1f) m else 2f - m
        }

        /** Cosine ease-in-out from 0 to 1, with zero-velocity ends. */
        fun ease(t: Float): Float = ((1.0 - cos(t * PI)) / 2.0).toFloat()
    }
}
