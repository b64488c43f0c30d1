package com.dordenia.pulse.ui.v2

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.dordenia.pulse.model.FanCurve
import com.dordenia.pulse.model.FanCurveEditing
import com.dordenia.pulse.model.FanCurvePoint
import com.dordenia.pulse.model.FanGraphGeometry

/** Gesture on the curve's graph: a press within 60 px of a point drags it, and releasing it
 * below the bottom of the graph removes it. A tap elsewhere adds a point. */
internal suspend fun AwaitPointerEventScope.handleFanCurveGesture(
    padL: Float, padT: Float, padR: Float, padB: Float,
    biasState: MutableState<Int>,
    pointsState: MutableState<List<FanCurvePoint>>,
    onCurveChange: State<(FanCurve) -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val w = (size.width - padL - padR)
    val h = (size.height - padT - padB)
    val effBias = biasState.value
    // Hit-testing uses the curve shifted by the bias, matching what is drawn, while edits go to
    // the unshifted points.
    val effPts = FanCurve(pointsState.value).shiftedBy(effBias).points
    // The point nearest the first press.
    var hit = -1
    var bestD = Float.MAX_VALUE
    effPts.forEachIndexed { i, p ->
        val (nx, ny) = FanGraphGeometry.toNorm(p.tempC, p.percent)
        val d = kotlin.math.hypot(
            (down.position.x - (padL + nx * w)).toDouble(),
            (down.position.y - (padT + ny * h)).toDouble()
        ).toFloat()
        if (d < bestD) { bestD = d; hit = i }
    }
    // Where the press landed, used if the gesture turns out to be a tap.
    val downNp = FanGraphGeometry.fromNorm((down.position.x - padL) / w, (down.position.y - padT) / h)
    // A point is grabbed only within 60 px of the press; hit stays -1 on an empty curve, so that
    // also falls to the tap path.
    if (bestD <= 60f && hit >= 0) {
        // Drag the point while the finger stays down.
        down.consume()
        // Starts at the press height, so a press with no movement never counts as a drop below the
        // graph.
        var lastDragNy = (down.position.y - padT) / h
        while (true) {
            val ev = awaitPointerEvent()
            val ch = ev.changes.firstOrNull()
            if (ch == null || !ch.pressed) {
                break
            }
            ch.consume()
            val np = FanGraphGeometry.fromNorm((ch.position.x - padL) / w, (ch.position.y - padT) / h)
            lastDragNy = (ch.position.y - padT) / h
            pointsState.value = FanCurveEditing.movePointBiased(pointsState.value, hit, np.tempC, np.percent, effBias)
        }
        // Released well below the bottom of the graph: the point is removed.
        if (lastDragNy > 1.12f) {
            pointsState.value = FanCurveEditing.removePoint(pointsState.value, hit)
        }
        // The callback fires once on release, not on every move.
        onCurveChange.value(FanCurve(pointsState.value))
    } else {
        // A move past the touch slop cancels the tap.
        var moved = false
        while (!moved) {
            val ev = awaitPointerEvent()
            val ch = ev.changes.firstOrNull() ?: break
            if (!ch.pressed) break
            moved = (ch.position - down.position).getDistance() > viewConfiguration.touchSlop
        }
        if (moved) return
        // Tap: add a point where the press landed, if the add is accepted.
        val added = FanCurveEditing.addPoint(pointsState.value, downNp.tempC, downNp.percent - effBias)
        // A size change is how a rejected add is detected; nothing is reported otherwise.
        if (added.size != pointsState.value.size) { pointsState.value = added; onCurveChange.value(FanCurve(pointsState.value)) }
    }
}
