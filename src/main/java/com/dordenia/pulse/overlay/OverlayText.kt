package com.dordenia.pulse.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.dordenia.pulse.ui.theme.LocalPulseStyle
import com.dordenia.pulse.ui.theme.PulseStyle
import java.util.Locale
import kotlin.math.roundToInt

/** Whole frames per second, or a dash when unknown. */
fun fpsText(fps: Float?): String = fps?.roundToInt()?.toString() ?: "–"

/** One decimal, or a dash when unknown. */
fun fmt1(v: Float?): String = v?.let { String.format(Locale.US, "%.1f", it) } ?: "–"

/** `m:ss`, or `h:mm:ss` past an hour. */
fun formatTimer(elapsedMs: Long): String {
    // Negative input reads 0:00 and the sub-second part is dropped. 3,725,900 ms reads 1:02:05.
    val total = (elapsedMs / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    // Locale.US keeps ASCII digits whatever the device locale, so the width of the figures stays
    // steady.
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
}

/** The overlay's small caps labels, in the theme's label face. */
@Composable
fun osdLabel(size: TextUnit, color: Color): TextStyle =
    TextStyle(color = color, fontSize = size, fontWeight = FontWeight.SemiBold, fontFamily = LocalPulseStyle.current.label, letterSpacing = 0.12.em)

/** The overlay's secondary figures and notes, in the theme's number face. */
@Composable
fun osdMeta(size: TextUnit, color: Color): TextStyle =
    TextStyle(color = color, fontSize = size, fontFamily = LocalPulseStyle.current.numberFamily)

/** A hairline between overlay sections. */
@Composable
fun Divider(s: PulseStyle) {
    // Full width, 1 dp tall, in the theme's hairline colour.
    Box(Modifier.fillMaxWidth().height(1.dp).background(s.hairline))
}
