/*
 * Compose building blocks for the Quick Adjust overlay: a focus cursor wrapper plus mode,
 * segmented, toggle and stepper rows. Every row reads the active theme from LocalPulseStyle and
 * switches its drawing on the crimson and eclipse flags, while LocalQaCompact (false unless
 * provided higher in the tree) shrinks sizes and restacks layouts. The rows hold no selection
 * state of their own: they draw whatever selected, checked or value they are passed and report
 * taps through callbacks, so the caller must update its state for the row to change.
 * rememberReduceMotion feeds QaFocusRow, which drops its scale emphasis when system animations are
 * off.
 */
package com.dordenia.pulse.overlay

import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordenia.pulse.ui.theme.CardForm
import com.dordenia.pulse.ui.theme.LocalPulseStyle
import com.dordenia.pulse.ui.v2.PSegmented
import com.dordenia.pulse.ui.v2.PulseSwitch
import com.dordenia.pulse.ui.v2.Seg
import com.dordenia.pulse.ui.v2.bodyStyle
import com.dordenia.pulse.ui.v2.drawLimb
import com.dordenia.pulse.ui.v2.drawSmallEclipse
import com.dordenia.pulse.ui.v2.drawStarMark
import com.dordenia.pulse.ui.v2.emberRim
import com.dordenia.pulse.ui.v2.labelStyle
import com.dordenia.pulse.ui.v2.metaStyle
import com.dordenia.pulse.ui.v2.numStyle

/**
 * Shared primitives for the Quick Adjust overlay. These keep the full theme
 * chrome (crimson limb cursor / eclipse first-light cursor / accent cursor,
 * theme control shapes); compact mode only changes sizing (smaller targets,
 * type, insets).
 */

/** True when the QA sheet uses its compact layout. */
internal val LocalQaCompact = staticCompositionLocalOf { false }

/** Pane width threshold for QA's compact mode. */
internal val QA_COMPACT_WIDTH = 400.dp

/**
 * Reads the system animator duration scale once and reports reduced motion only when it is exactly
 * 0, so a scale of 0.5 still counts as motion. The remember has no keys, so a later change to the
 * setting is not seen while this call stays in composition. If the read throws, runCatching falls
 * back to 1f and motion stays on.
 */
@Composable
internal fun rememberReduceMotion(): Boolean {
    // The context is read outside remember because composition locals cannot be read inside
    // remember's calculation block.
    val resolver = LocalContext.current.contentResolver
    return remember {
        val scale = runCatching {
            Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f)
        scale == 0f
    }
}

/**
 * A full-width focus cursor for QA rows. A focused row gets a tinted gradient
 * and a slight scale-up (unless motion is reduced), plus a per-theme cursor:
 * an ember rim and limb on crimson, a 1dp ring and first-light on eclipse,
 * otherwise an accent border with a 3dp leading bar (and right-hand corner
 * strokes outside the glass card form). A focused row brings itself into view.
 */
@Composable
internal fun QaFocusRow(focused: Boolean, content: @Composable () -> Unit) {
    val s = LocalPulseStyle.current
    val reduce = rememberReduceMotion()
    val bring = remember { BringIntoViewRequester() }
    // Keyed on focused, so the effect restarts on every focus change but only asks for a scroll
    // when focus is gained. Any failure from the scroll request is discarded so the row still
    // renders.
    LaunchedEffect(focused) {
        if (focused) runCatching { bring.bringIntoView() }
    }
    // With reduced motion the target is always 1f and the tween is 0ms, so there is no scaling at
    // all. Otherwise a 300dp row grows by 4.5dp (1.5%), and all of that growth lands on the right
    // because the origin is at the left edge.
    val scale by animateFloatAsState(
        targetValue = if (focused && !reduce) 1.015f else 1f,
        animationSpec = tween(if (reduce) 0 else 150),
        label = "qaFocusScale",
    )
    val shape = s.controlShape
    // Vertical padding is the only compact change here; the cursor chrome stays the same.
    val padY = if (LocalQaCompact.current) 7.dp else 9.dp
    // Modifier order matters. graphicsLayer scales everything after it. drawWithContent comes
    // before clip, so the corner strokes are not cut by the shape. The background, border and
    // leading bar come after clip and follow the control shape.
    Box(
        Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(bring)
            // Emphasis scale, anchored at the label (left edge).
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                transformOrigin = TransformOrigin(0f, 0.5f)
            }
            .drawWithContent {
                drawContent()
                // Corner strokes belong only to the default cursor and are skipped on the glass
                // card form. They are drawn after the content, so they sit on top of it.
                if (focused && s.cardForm != CardForm.GLASS && !s.eclipse && !s.crimson) {
                    // A right-angle pen stroke at each of the two right-hand corners.
                    val arm = 8.dp.toPx()
                    val stroke = 1.6f.dp.toPx()
                    fun hL(x: Float, y: Float) =
                        drawLine(s.accent, Offset(x, y), Offset(x + arm, y), stroke)
                    fun vL(x: Float, y: Float) =
                        drawLine(s.accent, Offset(x, y), Offset(x, y + arm), stroke)
                    // Each corner is an L made of an 8dp horizontal arm and an 8dp vertical arm
                    // meeting at the corner. Lines sit half a stroke inside the edge (0.8dp for a
                    // 1.6dp stroke), so the whole pen width stays within the row bounds.
                    hL(size.width - arm, stroke / 2f); vL(size.width - stroke / 2f, 0f) // TR
                    hL(size.width - arm, size.height - stroke / 2f); vL(size.width - stroke / 2f, size.height - arm) // BR
                }
            }
            .clip(shape)
            .background(
                if (focused) {
                    Brush.horizontalGradient(
                        if (s.crimson) {
                            listOf(
                                Color(0xFF2A0A06),
                                Color(0xFF160604),
                            )
                        } else if (s.eclipse) {
                            // Eclipse cursor: a faint accent film fading out.
                            listOf(s.accent.copy(alpha = 0.07f), Color.Transparent)
                        } else {
                            listOf(s.accent.copy(alpha = 0.16f), s.accent.copy(alpha = 0.04f))
                        },
                    )
                } else {
                    // An unfocused row gets a fully transparent brush, so nothing is painted
                    // behind it.
                    Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
                },
            )
            .then(
                when {
                    // An unfocused row adds no border or rim.
                    !focused -> Modifier
                    // Crimson cursor is a heated rim.
                    s.crimson -> Modifier.emberRim(9.dp, 0.30f)
                    // Eclipse cursor is a 1dp ring; other themes get a quiet
                    // accent border.
                    s.eclipse -> Modifier.border(1.dp, eclipseCursorBorder(), shape)
                    else -> Modifier.border(1.dp, s.accent.copy(alpha = 0.55f), shape)
                },
            )
            .drawBehind {
                // No branch matches an unfocused row, so nothing is drawn behind it.
                when {
                    focused && s.crimson -> drawLimb(0.30f, size.height * 0.8f, 0.8f)
                    focused && s.eclipse -> drawEclipseFirstLight()
                    focused -> {
                        // Default cursor: an accent bar along the row's leading edge.
                        val w = 3.dp.toPx()
                        // The bar is 3dp wide and spans the full height at x=0. It is drawn over
                        // the gradient and under the padded content, and the earlier clip rounds
                        // its outer corners to the control shape.
                        drawRoundRect(
                            color = s.accent,
                            topLeft = Offset(0f, 0f),
                            size = Size(w, size.height),
                            cornerRadius = CornerRadius(w),
                        )
                    }
                }
            }
            .padding(start = 14.dp, end = 12.dp, top = padY, bottom = padY),
    ) { content() }
}

/**
 * One selectable mode row. Crimson marks it with a star-mark, eclipse with a
 * small eclipse mark (a faint ring when not selected), other themes with a
 * radio-style fill dot.
 */
@Composable
internal fun QaModeRow(
    label: String,
    tagline: String,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // The whole row is one click target. It calls onSelect even when the row is already selected,
    // so repeat taps are left for the caller to ignore.
    val s = LocalPulseStyle.current
    val compact = LocalQaCompact.current
    val labelStyle = bodyStyle(
        if (compact) 15.sp else 16.sp,
        if (selected) s.ink else s.ink.copy(alpha = 0.86f),
        if (selected) FontWeight.SemiBold else FontWeight.Medium,
    )
    // Tagline colour is dim when unselected; when selected it uses accent2 on crimson and accent
    // on other themes.
    val markStyle = metaStyle(
        if (compact) 11.5.sp else 12.sp,
        if (!selected) {
            s.inkDim
        } else if (s.crimson) {
            s.accent2
        } else {
            s.accent
        },
    )
    Row(
        Modifier.fillMaxWidth().clickable { onSelect() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            // Crimson: a star-mark.
            s.crimson -> Canvas(Modifier.size(22.dp)) {
                // In the 22dp canvas the star radius is 11dp minus 3.5dp, which is 7.5dp.
                drawStarMark(center, size.minDimension / 2f - 3.5.dp.toPx(), selected)
            }
            // Eclipse: a small eclipse mark when selected, a faint wire ring
            // when not.
            s.eclipse -> Canvas(Modifier.size(22.dp)) {
                // The radius is 11dp minus 2.5dp, or 8.5dp, and it is shared by the selected mark
                // and the unselected ring, so both take the same size.
                val r = size.minDimension / 2f - 2.5.dp.toPx()
                if (selected) {
                    drawSmallEclipse(center, r, s.accentBright, inset = 0.50f, thickPx = 1.75f)
                } else {
                    drawCircle(Color.White.copy(alpha = 0.34f), r, style = Stroke(1.2.dp.toPx()))
                }
            }
            else -> Box(
                Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .border(2.dp, if (selected) s.accent else s.inkFaint, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The 10dp inner dot sits centred in the 20dp ring, leaving a 3dp gap inside the
                // 2dp border.
                if (selected) Box(Modifier.size(10.dp).clip(CircleShape).background(s.accent))
            }
        }
        Spacer(Modifier.width(14.dp))
        // A blank tagline is omitted in both layouts, so the label stands alone.
        if (compact) {
            // Compact: the tagline sits under the name instead of beside it.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(label, style = labelStyle, maxLines = 1)
                if (tagline.isNotBlank()) {
                    Text(tagline, style = markStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        } else {
            Text(label, style = labelStyle, maxLines = 1)
            // The fixed 10dp spacer plus the weighted spacer keeps at least 10dp between the label
            // and the tagline. The tagline is pushed to the right edge and capped at 190dp, with
            // an ellipsis when it overflows.
            Spacer(Modifier.width(10.dp))
            Spacer(Modifier.weight(1f))
            if (tagline.isNotBlank()) {
                Text(
                    tagline,
                    style = markStyle,
                    modifier = Modifier.widthIn(max = 190.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * A small-option control. A few short options use a segmented control,
 * stacked under the label in compact mode and beside it otherwise; longer
 * option sets wrap as chips under the label.
 */
@Composable
internal fun QaSegmentedRow(
    label: String,
    options: List<String>,
    selectedIndex: Int,
    filled: Boolean = true,
    onSelect: (Int) -> Unit,
) {
    val s = LocalPulseStyle.current
    // Short sets qualify for the segmented control: at most 4 options and at most 30 characters in
    // total. For example, Off/Low/High has 3 options and 10 characters and qualifies, while any
    // set of 5 options falls through to chips whatever the pane width.
    val compactLabel = options.size <= 4 && options.sumOf { it.length } <= 30
    // The stacked segmented layout needs both a short option set and a compact pane. A short set
    // in a wide pane goes beside the label instead.
    val compact = compactLabel && LocalQaCompact.current

    if (compact) {
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(
                label.uppercase(),
                style = labelStyle(10.sp, s.inkDim, 0.14f),
                maxLines = 1,
            )
            // The full-width segmented control at 38dp height is shared with the side-by-side
            // branch, so the two layouts differ only in label placement and style.
            PSegmented(
                options = options.map { Seg(it) },
                selectedIndex = selectedIndex,
                onSelect = onSelect,
                filled = filled,
                fillWidth = true,
                height = 38.dp,
            )
        }
    } else if (compactLabel) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label takes a fixed 62dp column and may wrap to two lines, so every side-by-side
            // row lines its control up at the same x.
            Text(label, style = bodyStyle(13.sp, s.inkDim), modifier = Modifier.width(62.dp), maxLines = 2)
            PSegmented(
                options = options.map { Seg(it) },
                selectedIndex = selectedIndex,
                onSelect = onSelect,
                filled = filled,
                fillWidth = true,
                height = 38.dp,
            )
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(label.uppercase(), style = labelStyle(10.sp, s.inkDim, 0.14f))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Chips are matched by index only. A selectedIndex of -1 or one past the end
                // highlights no chip and does not fail.
                options.forEachIndexed { i, option ->
                    val selected = i == selectedIndex
                    Box(
                        Modifier
                            .clip(s.controlShape)
                            .background(if (selected) s.accent else s.well.copy(alpha = 0.7f))
                            .border(1.dp, if (selected) s.accent else s.hairline, s.controlShape)
                            .clickable { onSelect(i) }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                    ) {
                        // Selected chips sit on a solid accent fill, so their text switches to
                        // screenBottom for contrast and to SemiBold weight.
                        Text(
                            option,
                            style = bodyStyle(
                                13.sp,
                                if (selected) s.screenBottom else s.ink,
                                if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The switch gets no toggle handler of its own, so a tap anywhere on the row, the switch included,
 * goes through the single row click to onToggle. The caller must flip checked for the switch to
 * move.
 */
@Composable
internal fun QaToggleRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    val s = LocalPulseStyle.current
    Row(
        Modifier.fillMaxWidth().clickable { onToggle() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            style = bodyStyle(15.sp, s.ink, FontWeight.Medium),
            modifier = Modifier.weight(1f),
        )
        PulseSwitch(checked = checked, onToggle = null)
    }
}

/** A label + ±value row. The optional caption is shown under the label. */
@Composable
internal fun QaStepperRow(label: String, value: String, caption: String? = null, onStep: (Int) -> Unit) {
    // onStep receives -1 or +1 only. The value string is shown as given, so the caller does any
    // clamping and formatting.
    val s = LocalPulseStyle.current
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(label, style = bodyStyle(15.sp, s.ink, FontWeight.Medium))
            if (caption != null) Text(caption, style = metaStyle(12.sp))
        }
        // The glyph is the typographic minus sign rather than a hyphen, so it matches the width of
        // the plus.
        QaStepButton("−") { onStep(-1) }
        // Eclipse uses 8dp of padding on each side of the value instead of 12dp, which draws the
        // buttons closer.
        Text(
            value,
            style = numStyle(15.sp, s.accent).copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.padding(horizontal = if (s.eclipse) 8.dp else 12.dp),
        )
        QaStepButton("+") { onStep(1) }
    }
}

/**
 * A 32dp square step target styled like the chip wells (well fill, hairline border, control
 * shape), with the glyph centred in it.
 */
@Composable
private fun QaStepButton(glyph: String, onClick: () -> Unit) {
    val s = LocalPulseStyle.current
    Box(
        Modifier
            .size(32.dp)
            .clip(s.controlShape)
            .background(s.well.copy(alpha = 0.7f))
            .border(1.dp, s.hairline, s.controlShape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, style = bodyStyle(17.sp, s.ink, FontWeight.SemiBold))
    }
}
