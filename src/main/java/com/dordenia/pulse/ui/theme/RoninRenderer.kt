/*
 * Paints an animated night scene by layering, back to front: a sky gradient, a moon with aura,
 * maria and rim, three sets of scene paths, a cached bitmap of the near terrain, two fog bands and
 * falling leaves. Scene coordinates live in a 1280×720 space that is scaled by one factor to cover
 * the canvas, with its bottom-right corner pinned to the canvas corner. `tau` drives every moving
 * part through the triangle-wave and easing helpers in the companion. `nearBitmap` and `nearSize`
 * persist between calls, so `draw` should be called with the same instance each frame to benefit
 * from the cache.
 */
package com.dordenia.pulse.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.PI
import kotlin.math.cos

/**
 * Draws RoninScene on a Compose Canvas. Parses each SVG `d` string once at construction, then replays
 * the painting scaled to cover the canvas. Layers that animate with `tau` are re-drawn each frame; the
 * static near terrain is rasterized once into a cached ImageBitmap (see draw()).
 */
class RoninRenderer {

    /**
     * Pairs a scene spec with its parsed path; the bounds are computed once here so wisp gradients
     * need no per-frame measurement.
     */
    private class PlacedShape(val spec: RoninScene.ScenePath, val path: Path) {
        val bounds: Rect = path.getBounds()
    }

    private fun parse(d: String): Path = PathParser().parsePathString(d).toPath()

    /**
     * List order is paint order, so later entries of each scene list cover earlier ones.
     */
    private val bandA = RoninScene.bandA.map { PlacedShape(it, parse(it.d)) }
    private val far = RoninScene.far.map { PlacedShape(it, parse(it.d)) }
    private val bandB = RoninScene.bandB.map { PlacedShape(it, parse(it.d)) }
    private val near = RoninScene.near.map { PlacedShape(it, parse(it.d)) }
    private val leaves: List<Pair<RoninScene.Leaf, Path>> =
        RoninScene.leaves.map { it to parse(it.d) }

    /**
     * Same centre and radius as the moon disc, so the maria cannot spill past its edge.
     */
    private val moonClip = Path().apply {
        addOval(Rect(Offset(1000f, 690f), 250f))
    }
    // Static near terrain, rasterized once per draw size and reused while the size stays the same.
    private var nearBitmap: ImageBitmap? = null
    /**
     * Starts at `Size.Zero` with a null bitmap, so the first `draw` always renders the near layer.
     */
    private var nearSize: Size = Size.Zero

    fun DrawScope.draw(tau: Float) {
        val cw = size.width
        val ch = size.height

        // sky fills the whole canvas
        drawRect(
            brush = Brush.verticalGradient(
                0.00f to Color(0xFF0E0D0F),
                0.55f to Color(0xFF151216),
                0.82f to Color(0xFF1C1215),
                1.00f to Color(0xFF0B0A0B),
            ),
        )

        // Cover scale: a 1920×1080 canvas gives k = 1.5 with no offset; a 1000×1000 canvas gives k
        // = max(0.781, 1.389) = 1.389, scene width 1777.8, so ox = -777.8 crops the left side and
        // oy = 0.
        val k = maxOf(cw / 1280f, ch / 720f)
        val ox = cw - 1280f * k
        val oy = ch - 720f * k

        withTransform({
            translate(ox, oy)
            scale(k, k, Offset.Zero)
        }) {
            // ── moon ── the aura breathes slowly
            val glow = ease(pingPong(tau / 7f)) * 0.28f + 0.72f
            // The aura reaches 475, well beyond the 250 disc, and fades to transparent only over
            // its outer 28%.
            drawCircle(
                brush = Brush.radialGradient(
                    0.00f to Color(0xFFE11D36).copy(alpha = glow * 0.3f),
                    0.50f to Color(0xFFE11D36).copy(alpha = glow * 0.3f),
                    0.72f to Color(0xFFE11D36).copy(alpha = glow * 0.09f),
                    1.00f to Color.Transparent,
                    center = Offset(1000f, 690f),
                    radius = 475f,
                ),
                radius = 475f,
                center = Offset(1000f, 690f),
            )
            // disc gradient already has full alpha at each stop
            drawCircle(
                brush = Brush.radialGradient(
                    0.00f to Color(0xFFFF4B56),
                    0.48f to Color(0xFFE11D36),
                    0.86f to Color(0xFFA20F25),
                    1.00f to Color(0xFF760A1B),
                    center = Offset(930f, 605f),
                    radius = 280f,
                ),
                radius = 250f,
                center = Offset(1000f, 690f),
            )
            // maria clipped to the disc
            clipPath(moonClip, ClipOp.Intersect) {
                // Each triple is a centre x, centre y and radius in scene coordinates.
                for ((mx, my, mr) in MARIA) {
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(Color(0xFF6A0817).copy(alpha = 0.3f), Color.Transparent),
                            center = Offset(mx, my),
                            radius = mr,
                        ),
                        radius = mr,
                        center = Offset(mx, my),
                    )
                }
            }
            // The radius sits just inside the disc, so the rim stays over the disc's edge.
            drawCircle(
                color = Color(0xFFFF8A90).copy(alpha = 0.28f),
                radius = 249.3f,
                center = Offset(1000f, 690f),
                style = Stroke(width = 1.4f),
            )

            // ── band A — drifts slowly ──
            withTransform({ translate(ease(pingPong(tau / 64f)) * 80f - 36f, 0f) }) {
                bandA.forEach { shape(it) }
            }

            // ── far — static ──
            far.forEach { shape(it) }

            // ── band B — drifts the other way ──
            withTransform({ translate(20f - ease(pingPong(tau / 82f)) * 40f, 0f) }) {
                bandB.forEach { shape(it) }
            }
        }

        // The cached bitmap was drawn with the k, ox and oy of its own size, so it is reused only
        // while the size matches; otherwise it is rebuilt and stored.
        val near = nearBitmap?.takeIf { nearSize == size }
            ?: renderNear(cw, ch, k, ox, oy).also {
                nearBitmap = it
                nearSize = size
            }
        // Drawn without the scene transform because the bitmap already holds canvas-pixel content.
        drawImage(near)

        withTransform({
            translate(ox, oy)
            scale(k, k, Offset.Zero)
        }) {
            // ── crawling fog bands ──
            mist(648f, 40f, 0.05f, pingPong(tau / 70f) * -260f)
            mist(684f, 34f, 0.04f, pingPong(tau / 90f) * 260f - 260f)
            // ── ember leaves ──
            for ((leaf, lp) in leaves) {
                leafAt(leaf, lp, tau)
            }
        }
    }

    /**
     * Replays the near shapes offscreen with the caller's scale and offset so the bitmap lines up
     * pixel for pixel when drawn at the origin.
     */
    private fun DrawScope.renderNear(
        w: Float,
        h: Float,
        k: Float,
        ox: Float,
        oy: Float,
    ): ImageBitmap {
        // Sizes are clamped to at least 1 because a bitmap cannot be zero-sized when the canvas is
        // under one pixel.
        val bitmap = ImageBitmap(w.toInt().coerceAtLeast(1), h.toInt().coerceAtLeast(1))
        // Density and font scale come from the live scope, so the offscreen painting uses the same
        // units.
        val cacheScope = CanvasDrawScope()
        cacheScope.draw(
            density = Density(density, fontScale),
            layoutDirection = LayoutDirection.Ltr,
            canvas = Canvas(bitmap),
            size = Size(w, h),
        ) {
            withTransform({
                translate(ox, oy)
                scale(k, k, Offset.Zero)
            }) {
                near.forEach { shape(it) }
            }
        }
        return bitmap
    }

    /**
     * Fill comes before stroke, so the stroke always sits on top.
     */
    private fun DrawScope.shape(sp: PlacedShape) {
        val spec = sp.spec
        // Wrapped in a lambda so the same painting runs either directly or inside the shape's own
        // transform.
        val draw: DrawScope.() -> Unit = {
            if (spec.wisp) drawPath(
                sp.path,
                brush = Brush.horizontalGradient(
                    0f to Color(0xFF2E2329).copy(alpha = 0f),
                    0.28f to Color(0xFF2E2329).copy(alpha = 0.95f),
                    1f to Color(0xFF262026),
                    startX = sp.bounds.left,
                    endX = sp.bounds.right,
                ),
                alpha = spec.fillAlpha,
            ) else spec.fill?.let { drawPath(sp.path, color = Color(it), alpha = spec.fillAlpha) }
            spec.stroke?.let {
                drawPath(
                    sp.path,
                    color = Color(it),
                    alpha = spec.strokeAlpha,
                    style = Stroke(width = spec.strokeWidth, cap = StrokeCap.Round),
                )
            }
        }
        // Skips pushing a transform when the shape's offset and scale are the identity.
        if (spec.tx == 0f && spec.ty == 0f && spec.scale == 1f) {
            draw()
        } else {
            withTransform({
                translate(spec.tx, spec.ty)
                scale(spec.scale, spec.scale, Offset.Zero)
            }) {
                draw()
            }
        }
    }

    /**
     * Paints a full-width horizontal glow band that fades to transparent at its top and bottom
     * edges.
     */
    private fun DrawScope.mist(top: Float, height: Float, alpha: Float, dx: Float) {
        // Padding of 32 above and below lets the gradient fade out beyond the nominal band; the
        // 1900-wide rect starting at dx - 300 still spans all 1280 units for any dx from -260 to
        // 0.
        val pad = 32f; val t = top - pad
        drawRect(
            brush = Brush.verticalGradient(
                0f to Color.Transparent,
                0.5f to Color(0xFFF5F5F0).copy(alpha = alpha),
                1f to Color.Transparent,
                startY = t,
                endY = top + height + pad,
            ),
            topLeft = Offset(dx - 300f, t),
            size = Size(1900f, height + 2f * pad),
        )
    }

    private fun DrawScope.leafAt(leaf: RoninScene.Leaf, path: Path, tau: Float) {
        // Normalised phase in [0, 1); the second modulo keeps it positive, e.g. tau + delay = -3
        // with period 10 gives -3 → 7 → 0.7.
        val p = (((tau + leaf.delay) % leaf.period) + leaf.period) % leaf.period / leaf.period
        val (lx, ly, lr) = leafTrack(p)
        // Fades in to 0.85 over the first 8%, dims to 0.70 by 92% and fades out to 0; the branches
        // meet, e.g. both give 0.70 at p = 0.92.
        val alpha = when {
            p < 0.08f -> p / 0.08f * 0.85f
            p < 0.92f -> 0.85f - (p - 0.08f) / 0.84f * 0.15f
            else -> (1f - (p - 0.92f) / 0.08f) * 0.70f
        }.coerceIn(0f, 1f)
        // Transforms apply to the path in reverse order: scale about its origin, then rotate, then
        // move into place.
        withTransform({
            translate(leaf.x + lx, ly)
            rotate(lr, Offset.Zero)
            scale(leaf.scale, leaf.scale, Offset.Zero)
        }) {
            drawPath(path, color = Color(leaf.color), alpha = leaf.alpha * alpha)
        }
    }

    /**
     * pingPong folds any input into a triangle wave, e.g. 2.5, 1.5 and -0.5 all give 0.5; ease
     * maps 0, 0.5 and 1 to themselves but flattens the ends.
     */
    private companion object {
        val MARIA = listOf(Triple(925f, 585f, 95f), Triple(1070f, 665f, 85f), Triple(987f, 775f, 105f))

        // Leaf keyframes: progress to (dx, dy, rotation).
        val TRACK = listOf(
            0.00f to Triple(0f, -30f, 0f),
            0.35f to Triple(70f, 250f, 120f),
            0.65f to Triple(-10f, 500f, 230f),
            1.00f to Triple(50f, 790f, 340f),
        )

        /**
         * Linear interpolation between the keyframes that bracket p; for p = 0.5 the 0.35–0.65
         * segment gives f = 0.5 and the result (30, 375, 175).
         */
        fun leafTrack(p: Float): Triple<Float, Float, Float> {
            for (i in 0 until TRACK.size - 1) {
                val (p0, a) = TRACK[i]
                val (p1, b) = TRACK[i + 1]
                if (p <= p1) {
                    val f = ((p - p0) / (p1 - p0)).coerceIn(0f, 1f)
                    return Triple(
                        a.first + (b.first - a.first) * f,
                        a.second + (b.second - a.second) * f,
                        a.third + (b.third - a.third) * f,
                    )
                }
            }
            // Reached only when p exceeds 1.
            return TRACK.last().second
        }

        // triangle wave in [0, 1] with period 2
        fun pingPong(x: Float): Float = (((x % 2f) + 2f) % 2f).let { m -> if (m <= 1f) m else 2f - m }
        // cosine ease-in-out
        fun ease(t: Float): Float = ((1.0 - cos(t * PI)) / 2.0).toFloat()
    }
}
