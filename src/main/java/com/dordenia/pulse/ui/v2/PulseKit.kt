/*
 * Shared Compose building blocks for the pages: text styles taken from the current PulseStyle,
 * font-scale capping, self-shrinking text, cards, segmented rows, switches, buttons, mode tiles,
 * sliders and a few canvas drawing helpers. The control composables read LocalPulseStyle for
 * colours, shapes and faces, so their look follows whatever style is provided above them.
 * Focusable controls add pulseFocusRing, which shows an accent border only while the element or a
 * child holds focus. The DrawScope helpers at the end take sizes in pixels or in multiples of dp
 * and draw straight into the caller's canvas.
 */
package com.dordenia.pulse.ui.v2

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.ui.theme.LocalPulseStyle
import com.dordenia.pulse.ui.theme.PulseStyle
import java.util.Locale
import kotlin.math.roundToInt

/** The largest font scale the dense screens follow. */
const val MAX_TEXT_SCALE = 1.3f

/** Body copy in the theme's body face. */
@Composable
fun bodyStyle(size: TextUnit, color: Color = LocalPulseStyle.current.ink, weight: FontWeight = FontWeight.Normal): TextStyle =
    TextStyle(color = color, fontSize = size, fontWeight = weight, fontFamily = LocalPulseStyle.current.body)

/** Secondary text: the body face, dimmed. */
@Composable
fun metaStyle(size: TextUnit, color: Color = LocalPulseStyle.current.inkDim): TextStyle =
    TextStyle(color = color, fontSize = size, fontFamily = LocalPulseStyle.current.body)

/** Tracked micro-labels in the theme's label face. */
@Composable
fun labelStyle(size: TextUnit, color: Color, tracking: Float): TextStyle =
    TextStyle(
        color = color, fontSize = size, fontWeight = FontWeight.SemiBold,
        fontFamily = LocalPulseStyle.current.label, letterSpacing = tracking.em,
    )

/** Figures in the theme's number face. */
@Composable
fun numStyle(size: TextUnit, color: Color = LocalPulseStyle.current.ink): TextStyle =
    TextStyle(color = color, fontSize = size, fontWeight = FontWeight.Medium, fontFamily = LocalPulseStyle.current.numberFamily)

/** The user's font scale. */
@Composable
fun systemFontScale(): Float = LocalDensity.current.fontScale

/** Factor that keeps text at most [MAX_TEXT_SCALE] of its size: below 1 only when the user's scale is above it. */
@Composable
fun cappedTextScale(): Float = (MAX_TEXT_SCALE / systemFontScale()).coerceAtMost(1f)

/** [content] with the font scale capped at [MAX_TEXT_SCALE]. */
@Composable
fun CappedTextScale(content: @Composable () -> Unit) {
    // Replaces the density for the content with the same pixel density and a font scale of at most
    // MAX_TEXT_SCALE: a user scale of 1.6 becomes 1.3, while 1.1 passes through. cappedTextScale
    // gives the matching factor, here 1.3 / 1.6 ≈ 0.81.
    val d = LocalDensity.current
    CompositionLocalProvider(LocalDensity provides Density(d.density, d.fontScale.coerceAtMost(MAX_TEXT_SCALE))) {
        content()
    }
}

/** One line of text, shrunk down to [minScale] of its size to fit its width. */
@Composable
fun FitText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    minScale: Float = 0.6f,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // Starts at full size again whenever the text or the style changes.
    var scale by remember(text, style) { mutableFloatStateOf(1f) }
    // Each layout that overflows shrinks the font by a tenth and recomposes, until the text fits
    // or reaches minScale: with the default 0.6 the scales run 1, 0.9, 0.81, 0.729, 0.656, then
    // 0.6. The scale never grows back for the same text and style, even if the width later widens.
    Text(
        text,
        modifier = modifier,
        style = style.copy(fontSize = style.fontSize * scale),
        maxLines = 1,
        softWrap = false,
        overflow = overflow,
        onTextLayout = { if (it.hasVisualOverflow && scale > minScale) scale = (scale * 0.9f).coerceAtLeast(minScale) },
    )
}

/** Lets a tall display face overflow its line box instead of being clipped. */
fun fitLine(modifier: Modifier, s: PulseStyle): Modifier =
    modifier.wrapContentHeight(align = Alignment.CenterVertically, unbounded = s.eclipse || s.crimson || s.capsTitles)

/** Drops the letter spacing a tracked line leaves after its last glyph from the measured width. */
fun trimTracking(modifier: Modifier, size: TextUnit, em: Float): Modifier =
    modifier.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // The trailing gap is the font size in pixels times the tracking in em; 11 sp at 0.14 em
        // on a 3x screen with font scale 1 is 33 × 0.14 = 4.62, rounded to 5 px. It is capped at
        // the width so the reported width never goes below zero.
        val trail = (size.toPx() * em).roundToInt().coerceAtMost(placeable.width)
        // Only the reported width shrinks; the placeable keeps its full size and is placed at the
        // origin.
        layout(placeable.width - trail, placeable.height) { placeable.place(0, 0) }
    }

/** An accent ring around the element while it has focus (pad navigation). */
fun Modifier.pulseFocusRing(shape: Shape): Modifier = composed {
    // composed gives every element that uses the ring its own remembered focus flag.
    var focused by remember { mutableStateOf(false) }
    val s = LocalPulseStyle.current
    // hasFocus is also true while a child holds focus. Without focus the border is 0 dp and
    // transparent, so the element keeps the same modifier chain in both states.
    onFocusChanged { focused = it.hasFocus }
        .border(if (focused) 2.dp else 0.dp, if (focused) s.accentBright else Color.Transparent, shape)
}

/** A card in the theme's shape and surface; [flat] drops the fill and outline. */
@Composable
fun PCard(
    modifier: Modifier = Modifier,
    flat: Boolean = false,
    padding: Dp = 16.dp,
    contentPadding: PaddingValues = PaddingValues(padding),
    content: @Composable () -> Unit,
) {
    val s = LocalPulseStyle.current
    // A flat card gets no clip, gradient or outline, but the content padding still applies.
    // Otherwise the surface is a top-to-bottom gradient from cardTop to cardBottom, clipped and
    // outlined in the card shape.
    val look = if (flat) Modifier else Modifier
        .clip(s.cardShape)
        .background(Brush.verticalGradient(listOf(s.cardTop, s.cardBottom)))
        .border(1.dp, s.hairline, s.cardShape)
    // The caller's modifier comes before the look, so the caller's size and placement apply to the
    // whole card.
    Box(modifier.then(look).padding(contentPadding)) { content() }
}

/** A row of segments, one selected. [fill]/[fillWidth] stretch it; [filled] fills the selection. */
@Composable
fun PSegmented(
    options: List<Seg>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    fillWidth: Boolean = false,
    height: Dp = 40.dp,
    fill: Boolean = false,
    compact: Boolean = false,
) {
    val s = LocalPulseStyle.current
    // The well, clip and outline belong to the whole row; with fill or fillWidth it takes the full
    // width.
    Row(
        (if (fill || fillWidth) modifier.fillMaxWidth() else modifier)
            .height(height)
            .clip(s.controlShape)
            .background(s.well)
            .border(1.dp, s.hairline, s.controlShape),
    ) {
        // A selectedIndex outside the options, such as -1, marks no segment.
        options.forEachIndexed { i, seg ->
            val on = i == selectedIndex
            // In a stretched row each segment has weight 1, so all share the width equally;
            // otherwise each is as wide as its text plus padding. The focus ring and the selection
            // fill sit on each segment, and a tap reports its index.
            Column(
                (if (fill || fillWidth) Modifier.weight(1f).fillMaxWidth() else Modifier)
                    .height(height)
                    .pulseFocusRing(s.controlShape)
                    .background(if (on && filled) s.accent else if (on) s.accent.copy(alpha = 0.18f) else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(i) }
                    .padding(horizontal = if (compact) 6.dp else 10.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Text on a filled selection uses onAccent for contrast, an unfilled selection
                // uses the bright accent over its faint tint, and the other segments use plain
                // ink.
                val color = if (on && filled) s.onAccent else if (on) s.accentBright else s.ink
                FitText(seg.label, bodyStyle(if (compact) 12.sp else 13.sp, color, FontWeight.SemiBold).copy(textAlign = TextAlign.Center))
                // The optional sub-line is drawn only when seg.sub is set.
                seg.sub?.let { FitText(it, metaStyle(10.5.sp, if (on && filled) s.onAccent else s.inkDim)) }
            }
        }
    }
}

/** A switch; with a null [onToggle] it only shows the state (its row handles the tap). */
@Composable
fun PulseSwitch(checked: Boolean, onToggle: ((Boolean) -> Unit)?) {
    val s = LocalPulseStyle.current
    // A 44 by 24 dp pill whose knob moves to the end when checked; only a non-null onToggle makes
    // the pill itself clickable.
    Box(
        Modifier
            .size(44.dp, 24.dp)
            .clip(CircleShape)
            .background(if (checked) s.accent else s.track)
            .then(if (onToggle != null) Modifier.clickable(role = Role.Switch) { onToggle(!checked) } else Modifier),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The 18 dp knob plus 3 dp of padding on each side fills the 24 dp height exactly.
        Box(Modifier.padding(3.dp).size(18.dp).clip(CircleShape).background(if (checked) s.onAccent else s.inkDim))
    }
}

/** An outlined text button. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit) {
    val s = LocalPulseStyle.current
    // The height is fixed at 38 dp, and the width follows the text plus 14 dp on each side.
    Box(
        Modifier
            .height(38.dp)
            .pulseFocusRing(s.controlShape)
            .clip(s.controlShape)
            .border(1.dp, s.accent.copy(alpha = 0.6f), s.controlShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Kept to one line so a long label cannot grow the button's height.
        Text(text, style = bodyStyle(13.sp, s.accentBright, FontWeight.SemiBold), maxLines = 1)
    }
}

/**
 * The mode picker: AutoTDP then the power tiers, in [columns] per row. A tap picks a tier
 * ([onTier]); a long press picks it too ([onTier2]).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ModeTiles(
    autoSelected: Boolean,
    tier: PowerTier,
    onAuto: () -> Unit,
    onTier: (PowerTier) -> Unit,
    onTier2: (PowerTier) -> Unit,
    columns: Int,
    firstTileFocusRequester: FocusRequester,
) {
    val s = LocalPulseStyle.current
    // Tile 0 is AutoTDP and tile i is PowerTier.entries[i - 1]. A tier tile is on only when
    // AutoTDP is not selected, so at most one tile is lit.
    val tiles: List<Pair<String, Boolean>> =
        listOf("AutoTDP" to autoSelected) + PowerTier.entries.map { it.label to (!autoSelected && it == tier) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The tile indices are split into rows of columns; columns must be positive, as chunked
        // rejects zero or less. With five tiles and three columns the rows are [0, 1, 2] and [3,
        // 4].
        tiles.indices.chunked(columns).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { i ->
                    val (label, on) = tiles[i]
                    // A tap on tile 0 calls onAuto; on a tier tile it calls onTier with that tier.
                    val pick = if (i == 0) onAuto else { { onTier(PowerTier.entries[i - 1]) } }
                    // A long press on tile 0 also calls onAuto; on a tier tile it calls onTier2.
                    val hold = if (i == 0) onAuto else { { onTier2(PowerTier.entries[i - 1]) } }
                    // Only the AutoTDP tile takes firstTileFocusRequester, so the caller can move
                    // focus to it. Each tile has weight 1 and a fixed 52 dp height, and it handles
                    // both tap and long press through combinedClickable.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(52.dp)
                            .then(if (i == 0) Modifier.focusRequester(firstTileFocusRequester) else Modifier)
                            .pulseFocusRing(s.controlShape)
                            .clip(s.controlShape)
                            .background(if (on) s.accent else s.well)
                            .border(1.dp, if (on) s.accent else s.hairline, s.controlShape)
                            .combinedClickable(role = Role.Tab, onLongClick = hold, onClick = pick)
                            .focusable(),
                        contentAlignment = Alignment.Center,
                    ) {
                        FitText(label, bodyStyle(14.sp, if (on) s.onAccent else s.ink, FontWeight.SemiBold), Modifier.padding(horizontal = 6.dp))
                    }
                }
                // A short last row is padded with empty weighted boxes, one in the [3, 4] example,
                // so its tiles keep the same width as those above.
                repeat(columns - row.size) { Box(Modifier.weight(1f)) }
            }
        }
    }
}

/** What a page shows when it has nothing yet. */
@Composable
fun Placeholder(text: String) {
    // The text is centred within the full width, inside 24 dp of padding.
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, style = metaStyle(14.sp), textAlign = TextAlign.Center)
    }
}

/** A section heading in the theme's label face. */
@Composable
fun SectionTitle(text: String) {
    val s = LocalPulseStyle.current
    // Labels are upper-cased only when the style asks for it, and are set at 11 sp with 0.14 em
    // tracking in the dim ink.
    Text(
        if (s.uppercaseLabels) text.uppercase() else text,
        style = labelStyle(11.sp, s.inkDim, 0.14f),
        modifier = Modifier.padding(vertical = 6.dp),
    )
}

/** The PULSE mark: one heartbeat spike. */
@Composable
fun PulseWaveGlyph(tint: Color, modifier: Modifier) {
    // Every point is a fraction of the canvas, so the glyph scales with its modifier size.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            // A flat baseline at 55 % of the height. Because y grows downward, the 15 % point is
            // the upward spike and the 90 % point is the dip below the line.
            moveTo(0f, h * 0.55f)
            lineTo(w * 0.3f, h * 0.55f)
            lineTo(w * 0.42f, h * 0.15f)
            lineTo(w * 0.58f, h * 0.9f)
            lineTo(w * 0.7f, h * 0.55f)
            lineTo(w, h * 0.55f)
        }
        // Round caps soften the two open ends of the stroke.
        drawPath(path, tint, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
    }
}

/** A slider in the theme; Crimson draws it as a star on a tick strip. */
@Composable
fun PulseSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    val s = LocalPulseStyle.current
    // The tick colours are transparent, so stepped sliders such as the clock and percent sliders
    // snap without drawing tick marks.
    val colors = SliderDefaults.colors(
        thumbColor = s.accentBright, activeTrackColor = s.accent, inactiveTrackColor = s.track,
        activeTickColor = Color.Transparent, inactiveTickColor = Color.Transparent,
    )
    // The Crimson style swaps in its own thumb and track; both branches share the colours, steps,
    // focus ring and release callback.
    if (s.crimson) {
        Slider(
            value, onValueChange, modifier.pulseFocusRing(RoundedCornerShape(6.dp)), valueRange = valueRange, steps = steps,
            onValueChangeFinished = onValueChangeFinished, colors = colors,
            thumb = ComposableSingletonsPulseKit.starThumb, track = ComposableSingletonsPulseKit.tickTrack,
        )
    } else {
        Slider(
            value, onValueChange, modifier.pulseFocusRing(RoundedCornerShape(6.dp)), valueRange = valueRange, steps = steps,
            onValueChangeFinished = onValueChangeFinished, colors = colors,
        )
    }
}

/** A whole number, rounded. */
fun fmt0(v: Float): String = String.format(Locale.US, "%.0f", v)

/** Eclipse's corona colours. */
val eclipseGold = Color(0xFFFFD9A0)
val eclipseBlue = Color(0xFF9CC8FF)

/** A lit bead; [radius] in units of 6 dp. */
fun DrawScope.drawBead(x: Float, y: Float, radius: Float, color: Color) {
    // The radius is in units of 6 dp: 0.42 on a 3x screen is 0.42 × 18 = 7.56 px.
    val r = radius * 6.dp.toPx()
    // A quarter-alpha halo at twice the radius is drawn first so that the solid core lands on top
    // of it.
    drawCircle(color.copy(alpha = 0.25f), r * 2f, Offset(x, y))
    drawCircle(color, r, Offset(x, y))
}

/** A hairline across the width, lit up to [fraction] with a bead at its end; [p] is the unlit line's alpha. */
fun DrawScope.drawEclipseLine(fraction: Float, p: Float, color: Color) {
    // The line runs along the vertical middle of the canvas.
    val y = size.height / 2f
    val stroke = 1.5.dp.toPx()
    // The unlit line spans the full width at alpha p × 0.4, so p = 1 gives 0.4.
    drawLine(color.copy(alpha = p * 0.4f), Offset(0f, y), Offset(size.width, y), stroke, StrokeCap.Round)
    // fraction is clamped to 0..1, so on a 200 px canvas 0.25 lights the line up to 50 px and 1.5
    // lights the whole width.
    val end = size.width * fraction.coerceIn(0f, 1f)
    // At zero, neither the lit segment nor the bead is drawn.
    if (end > 0f) {
        drawLine(color, Offset(0f, y), Offset(end, y), stroke, StrokeCap.Round)
        // The bead sits at the lit end, at 0.42 of the 6 dp unit.
        drawBead(end, y, 0.42f, color)
    }
}

/** A small eclipse: a dark disc [inset] of [r] inside a lit ring [thickPx] wide. */
fun DrawScope.drawSmallEclipse(center: Offset, r: Float, color: Color, inset: Float, thickPx: Float) {
    // A translucent fill covers the whole disc first.
    drawCircle(color.copy(alpha = 0.3f), r, center)
    // The ring stroke is centred on radius r, so half of thickPx lies outside it.
    drawCircle(color, r, center, style = Stroke(thickPx))
    // The black core is drawn last, over both: with r 20, inset 0.2 and thickPx 3 its radius is 20
    // × 0.9 − 3 = 15 px.
    drawCircle(Color.Black, r * (1f - inset * 0.5f) - thickPx, center)
}
