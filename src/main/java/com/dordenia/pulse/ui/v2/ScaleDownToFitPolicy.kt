/*
 * Lays out one child at the available width with unlimited height, then draws it uniformly shrunk
 * from its top-left corner so it fits the bounded space.
 */
package com.dordenia.pulse.ui.v2

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/** Measures the child with no height limit, then shrinks it (never enlarges) to fit the given space. */
internal object ScaleDownToFitPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Precondition: at least one measurable; only the first is laid out.
        val child = measurables.first().measure(
            Constraints(maxWidth = constraints.maxWidth, maxHeight = Constraints.Infinity),
        )
        // Unbounded height or a zero-height child leaves this axis at 1.
        val byH = if (constraints.hasBoundedHeight && child.height > 0) {
            constraints.maxHeight.toFloat() / child.height
        } else 1f
        val byW = if (constraints.hasBoundedWidth && child.width > 0) {
            constraints.maxWidth.toFloat() / child.width
        } else 1f
        // Example: child 200x400 in 300x200 gives byH 0.5, byW 1.5, scale 0.5, size 100x200.
        val scale = minOf(1f, byH, byW)
        val w = (child.width * scale).toInt().coerceIn(constraints.minWidth, constraints.maxWidth)
        val h = (child.height * scale).toInt().coerceIn(constraints.minHeight, constraints.maxHeight)
        return layout(w, h) {
            child.placeWithLayer(0, 0) {
                scaleX = scale
                scaleY = scale
                // Top-left origin keeps the shrunk drawing inside the reported box.
                transformOrigin = TransformOrigin(0f, 0f)
            }
        }
    }
}
