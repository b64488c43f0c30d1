package com.dordenia.pulse.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.dordenia.pulse.ui.theme.LocalPulseStyle

/**
 * Picks a hue and a brightness from a point in a colour well [width]×[height] px wide: hue runs
 * left to right over the circle, brightness from full at the top to none at the bottom.
 */
fun pickFromPosition(position: Offset, width: Int, height: Int, onHue: (Float) -> Unit, onBrightness: (Float) -> Unit) {
    // A well with no size picks nothing and calls neither callback.
    if (width <= 0 || height <= 0) return
    // Points outside the well clamp to its edges. Example: x = 50 in a 200 px well gives 0.25 ×
    // 360 = 90°.
    onHue((position.x / width).coerceIn(0f, 1f) * 360f)
    // Example: y = 14 in a 56 px well gives 1 − 0.25 = 0.75.
    onBrightness(1f - (position.y / height).coerceIn(0f, 1f))
}

/** The colour well: a hue strip darkening downwards; drags pick, lifting commits. */
@Composable
fun ColorWell(onHue: (Float) -> Unit, onBrightness: (Float) -> Unit, onCommit: () -> Unit) {
    val s = LocalPulseStyle.current
    // Updated state lets the long-running gesture loop call the latest callbacks without
    // restarting pointerInput.
    val hue = rememberUpdatedState(onHue)
    val brightness = rememberUpdatedState(onBrightness)
    val commit = rememberUpdatedState(onCommit)
    Box(
        Modifier.fillMaxWidth().height(56.dp).clip(s.controlShape)
            .background(Brush.horizontalGradient((0..6).map { Color.hsv(it * 60f % 360f, 1f, 1f) }))
            .pointerInput(Unit) { awaitPointerEventScope { while (true) pulseColorPickerGestures(hue, brightness, commit) } },
    ) {
        // Overlay from clear at the top to black at the bottom.
        Box(Modifier.fillMaxWidth().height(56.dp).background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black))))
    }
}
