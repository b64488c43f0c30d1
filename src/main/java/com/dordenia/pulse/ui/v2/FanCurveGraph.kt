/*
 * Draws a fan curve in a fixed-height canvas and lets pointer gestures edit it. The points live in
 * local state seeded from curve, and one pointer loop, started once, hands that state, the current
 * bias and the latest onCurveChange to handleFanCurveGesture. Each frame shifts the points by the
 * bias, sorts them, maps them into the padded plot area and draws a polyline with a dot on each
 * point.
 */
package com.dordenia.pulse.ui.v2

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.dordenia.pulse.model.FanCurve
import com.dordenia.pulse.model.FanGraphGeometry
import com.dordenia.pulse.ui.theme.LocalPulseStyle

/**
 * The inset in pixels kept on every side of the plot, passed as all four paddings to the gesture
 * handler so that drawing and hit-testing share one frame.
 */
private const val PAD = 24f

/** The fan curve as drawn (with the bias), edited by tapping, dragging and dropping points. */
@Composable
fun FanCurveGraph(curve: FanCurve, bias: Int, onCurveChange: (FanCurve) -> Unit, modifier: Modifier = Modifier) {
    val s = LocalPulseStyle.current
    // Reseeded from curve.points whenever a new curve arrives; in between, the gesture handler is
    // given this state to edit.
    val points = remember(curve) { mutableStateOf(curve.points) }
    // Written on every recomposition so the gesture loop, which never restarts, reads the latest
    // bias.
    val biasState = remember { mutableStateOf(bias) }.apply { value = bias }
    val change = rememberUpdatedState(onCurveChange)
    Canvas(
        modifier.fillMaxWidth().height(180.dp).clip(s.controlShape).background(s.well)
            .pointerInput(Unit) { awaitPointerEventScope { while (true) handleFanCurveGesture(PAD, PAD, PAD, PAD, biasState, points, change) } },
    ) {
        val w = size.width - 2 * PAD
        val h = size.height - 2 * PAD
        // Drawing builds a curve from the edited points, shifts it by the bias parameter and
        // orders it with FanCurveGraphTempComparator, so the line joins the points in that order
        // rather than in edit order.
        val drawn = FanCurve(points.value).shiftedBy(bias).points.sortedWith(FanCurveGraphTempComparator())
        // Each point goes through FanGraphGeometry.toNorm, and the pair is scaled into the plot:
        // on a 300 px wide canvas the plot is 252 px, so an x of 0.5 lands at 24 + 126 = 150 px.
        val at = drawn.map { p -> FanGraphGeometry.toNorm(p.tempC, p.percent).let { (x, y) -> Offset(PAD + x * w, PAD + y * h) } }
        // The first point starts the path and the rest are joined with lines; with no points the
        // path stays empty.
        val path = Path().apply { at.forEachIndexed { i, o -> if (i == 0) moveTo(o.x, o.y) else lineTo(o.x, o.y) } }
        drawPath(path, s.accent, style = Stroke(2.dp.toPx()))
        at.forEach { drawCircle(s.accentBright, 5.dp.toPx(), it) }
    }
}
