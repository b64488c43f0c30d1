/*
 * Builds the Compose pieces of the settings screen: a category list, a detail header, a filter
 * chip, overlay layout cards, a grid of theme tiles and a live overlay preview. Each piece reads
 * its colours and shapes from LocalPulseStyle. Callers own the selection: they pass the current
 * value and a callback, and the pieces redraw when that value changes. Theme tiles are the
 * exception for styling, since each tile is drawn in its own theme and only its selection marks
 * use the active one. The preview feeds fixed mock stats into OverlayBody and shrinks the result
 * to fit through a custom measure policy.
 */
package com.dordenia.pulse.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.WebAsset
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.em
import com.dordenia.pulse.data.FpsReader
import com.dordenia.pulse.data.TelemetrySnapshot
import com.dordenia.pulse.model.OverlayElement
import com.dordenia.pulse.model.OverlayPreset
import com.dordenia.pulse.model.PulseThemeId
import com.dordenia.pulse.overlay.AutoTdpReadout
import com.dordenia.pulse.overlay.ClusterReadout
import com.dordenia.pulse.overlay.OverlayBody
import com.dordenia.pulse.overlay.OverlayConfig
import com.dordenia.pulse.overlay.OverlayStats
import com.dordenia.pulse.ui.theme.LocalPulseStyle
import com.dordenia.pulse.ui.theme.pulseStyleFor
import kotlin.math.roundToInt

/**
 * The `when` has no else branch and covers the enum, so a new SettingsCategory entry will not
 * compile until it is given an icon here.
 */
private fun SettingsCategory.icon(): ImageVector = when (this) {
    SettingsCategory.GENERAL -> Icons.Rounded.PowerSettingsNew
    SettingsCategory.PROFILES -> Icons.Rounded.Layers
    SettingsCategory.OVERLAY -> Icons.Rounded.WebAsset
    SettingsCategory.APPEARANCE -> Icons.Rounded.Palette
    SettingsCategory.DIAGNOSTICS -> Icons.Rounded.MonitorHeart
}

/**
 * Vertical, scrollable list of every category in enum declaration order. A row is highlighted only
 * when showSelection is true and it matches selected. With showSelection false, no row is drawn or
 * announced as selected, but every row can still be tapped.
 */
@Composable
internal fun SettingsCategoryList(
    selected: SettingsCategory,
    onSelect: (SettingsCategory) -> Unit,
    modifier: Modifier = Modifier,
    showSelection: Boolean = true,
) {
    val s = LocalPulseStyle.current
    Column(
        modifier = modifier
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
            // padding 22/14/16/18 (T/R/B/L)
            .padding(start = 18.dp, top = 22.dp, end = 14.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        ScreenTitle(
            "Settings",
            null,
            Modifier.padding(start = 6.dp, bottom = 16.dp),
        )
        // Rows come from SettingsCategory.entries, so their order follows the enum declaration and
        // not the icon mapping above.
        SettingsCategory.entries.forEach { category ->
            val on = showSelection && category == selected
            // The same shape drives the focus ring, the clip and the border, so the three outlines
            // line up.
            val rowShape = s.controlShape
            // The focus ring comes before clip so the clip does not cut it off. Clip comes before
            // selectable so the ripple stays inside the rounded shape. Padding comes last, so the
            // whole padded row is the touch target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .pulseFocusRing(rowShape)
                    .clip(rowShape)
                    .then(
                        if (on) Modifier
                            .background(
                                Brush.horizontalGradient(
                                    listOf(
                                        s.accent.copy(alpha = 0.16f),
                                        s.accent.copy(alpha = 0.04f),
                                    ),
                                ),
                            )
                            .border(1.dp, s.accent.copy(alpha = 0.5f), rowShape)
                        else Modifier,
                    )
                    .selectable(
                        selected = on,
                        onClick = { onSelect(category) },
                        role = Role.Tab,
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, with a null description, because the title Text beside
                // it already labels the row for accessibility.
                Icon(
                    imageVector = category.icon(),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (on) s.accent else s.inkDim,
                )
                Text(
                    text = category.title,
                    style = bodyStyle(
                        15.sp,
                        if (on) s.accentBright else s.ink,
                        if (on) FontWeight.SemiBold else FontWeight.Medium,
                    ),
                )
            }
        }
    }
}

/**
 * Header for a category's detail pane: an optional back arrow, then the category title over its
 * blurb. The arrow is shown only when onBack is non-null, so a layout with no list to return to
 * can pass null.
 */
@Composable
internal fun SettingsDetailHeader(
    category: SettingsCategory,
    onBack: (() -> Unit)?,
) {
    val s = LocalPulseStyle.current
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (onBack != null) {
            // Padding is applied before size and clickable, so only the 24dp glyph is tappable and
            // the 12dp end gap stays outside the hit area.
            Icon(
                imageVector = Icons.Rounded.ArrowBack,
                contentDescription = "Back to Settings",
                tint = s.ink,
                modifier = Modifier
                    .padding(end = 12.dp, top = 4.dp)
                    .size(24.dp)
                    .pulseFocusRing(RoundedCornerShape(6.dp))
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = onBack),
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The numeric text style at 24sp is overridden with the theme's title family and
            // weight, so the header follows each theme's title face.
            Text(
                text = category.title,
                modifier = fitLine(Modifier, s),
                style = numStyle(24.sp, s.ink).copy(
                    fontFamily = s.title,
                    fontWeight = s.titleWeight,
                ),
            )
            Text(
                text = category.blurb,
                style = metaStyle(13.sp),
            )
        }
    }
}

/**
 * Selectable filter chip. Shows a check glyph when selected or when a
 * [leadingIcon] is given; [onClick] toggles.
 */
@Composable
internal fun PulseFilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    val s = LocalPulseStyle.current
    // Chip shape; accent-tint fill + hairline stroke; 13sp label, 14dp check glyph.
    val shape = s.chipShape
    // Selection is exposed with checkbox semantics, so each chip toggles on its own and is not
    // part of an exclusive group.
    Row(
        modifier = Modifier
            .pulseFocusRing(shape)
            .clip(shape)
            .background(
                if (selected) s.accent.copy(alpha = 0.14f) else s.well.copy(alpha = 0.6f),
            )
            .border(
                1.dp,
                if (selected) s.accent.copy(alpha = 0.7f) else s.hairline,
                shape,
            )
            .selectable(selected = selected, onClick = onClick, role = Role.Checkbox)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check glyph is drawn when either condition holds.
        if (leadingIcon != null || selected) {
            Icon(
                imageVector = Icons.Rounded.Check,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = s.accent,
            )
        }
        // The label slot takes its colour and text style from composition locals, so a plain Text
        // passed by the caller picks up the selected or unselected ink without extra arguments.
        CompositionLocalProvider(
            LocalContentColor provides (if (selected) s.ink else s.inkDim),
            LocalTextStyle provides bodyStyle(13.sp, if (selected) s.ink else s.inkDim, FontWeight.Medium),
        ) {
            label()
        }
    }
}

/**
 * Layout selector: one preview card per overlay preset.
 */
@Composable
internal fun OverlayLayoutCards(
    selected: OverlayPreset,
    onSelect: (OverlayPreset) -> Unit,
) {
    val s = LocalPulseStyle.current
    // Each card gets weight(1f), so the presets split the row width equally, whatever the number
    // of presets.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One card per OverlayPreset entry, in declaration order. Selection is a plain equality
        // test, so exactly one card is on.
        OverlayPreset.entries.forEach { preset ->
            val on = preset == selected
            SelectCard(
                on = on,
                modifier = Modifier.weight(1f),
                onClick = { onSelect(preset) },
            ) {
                // A 76×34dp thumbnail sketches the preset's shape. Ink is full accent when
                // selected and dim otherwise, and every shape below is drawn with it.
                Canvas(modifier = Modifier.size(76.dp, 34.dp)) {
                    val ink = if (on) s.accent else s.inkDim
                    // Paints the well colour over the whole canvas as the thumbnail background
                    // before the preset shapes are drawn.
                    drawRoundRect(
                        color = s.well,
                        cornerRadius = CornerRadius(4.dp.toPx()),
                    )
                    when (preset) {
                        OverlayPreset.COMPACT -> {
                            // One block followed by three faint chips in a row.
                            drawRoundRect(
                                color = ink,
                                topLeft = Offset(6.dp.toPx(), 6.dp.toPx()),
                                size = Size(14.dp.toPx(), 5.dp.toPx()),
                                cornerRadius = CornerRadius(2f),
                            )
                            // Faint chips start at x = 24, 38 and 52dp, each 10dp wide, so the
                            // last one ends at 62dp, inside the 76dp canvas.
                            repeat(3) { col ->
                                drawRoundRect(
                                    color = ink.copy(alpha = 0.5f),
                                    topLeft = Offset((24 + col * 14).dp.toPx(), 7.dp.toPx()),
                                    size = Size(10.dp.toPx(), 3.dp.toPx()),
                                    cornerRadius = CornerRadius(2f),
                                )
                            }
                        }
                        OverlayPreset.DETAILED -> {
                            // One block over three shrinking lines.
                            drawRoundRect(
                                color = ink,
                                topLeft = Offset(6.dp.toPx(), 5.dp.toPx()),
                                size = Size(16.dp.toPx(), 7.dp.toPx()),
                                cornerRadius = CornerRadius(2f),
                            )
                            // The lines sit at y = 16, 21 and 26dp, with widths of 40, 32 and
                            // 24dp, which gives the shrinking effect.
                            repeat(3) { row ->
                                drawRoundRect(
                                    color = ink.copy(alpha = 0.5f),
                                    topLeft = Offset(6.dp.toPx(), (16 + row * 5).dp.toPx()),
                                    size = Size((40 - row * 8).dp.toPx(), 2.5.dp.toPx()),
                                    cornerRadius = CornerRadius(2f),
                                )
                            }
                        }
                        OverlayPreset.FULL -> {
                            // One block plus sparkline bars.
                            drawRoundRect(
                                color = ink,
                                topLeft = Offset(6.dp.toPx(), 5.dp.toPx()),
                                size = Size(16.dp.toPx(), 7.dp.toPx()),
                                cornerRadius = CornerRadius(2f),
                            )
                            // Bar i starts at x = 6 + 7i dp, with top 30 − h and height h, so
                            // every bar ends at y = 30dp. For example, h = 12 gives the top at
                            // 18dp. The last two bars (i ≥ 5) are drawn at full opacity and the
                            // rest at 55%.
                            listOf(5, 7, 4, 9, 6, 12, 10).forEachIndexed { i, h ->
                                drawRect(
                                    color = ink.copy(alpha = if (i >= 5) 1f else 0.55f),
                                    topLeft = Offset((6 + i * 7).dp.toPx(), (30 - h).dp.toPx()),
                                    size = Size(5.dp.toPx(), h.dp.toPx()),
                                )
                            }
                        }
                    }
                }
                // Fixed 8dp gap between the thumbnail and the preset label.
                Spacer(Modifier.height(8.dp))
                Text(
                    text = preset.label,
                    style = bodyStyle(
                        15.sp,
                        if (on) s.accentBright else s.ink,
                        FontWeight.SemiBold,
                    ),
                )
            }
        }
    }
}

/**
 * Shared card shell for layout choices. It has radio-button semantics, a minimum height of 92dp
 * and 14dp inner padding, and it places its content top-start in a column.
 */
@Composable
private fun SelectCard(
    on: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val s = LocalPulseStyle.current
    // Selected: radial accent wash from the top-left corner plus an accent outline.
    val shape = s.controlShape
    // The radial gradient's centre and its 420 radius are in pixels, not dp, so the size of the
    // wash depends on screen density.
    Column(
        modifier = modifier
            .heightIn(min = 92.dp)
            .pulseFocusRing(shape)
            .clip(shape)
            .background(
                if (on) Brush.radialGradient(
                    listOf(s.accent.copy(alpha = 0.18f), s.cardBottom),
                    center = Offset(0f, 0f),
                    radius = 420f,
                )
                else Brush.verticalGradient(listOf(s.cardTop, s.cardBottom)),
            )
            .border(1.dp, if (on) s.accent.copy(alpha = 0.85f) else s.hairline, shape)
            .selectable(selected = on, onClick = onClick, role = Role.RadioButton)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

// Minimum theme tile width and fixed tile height.
private val THEME_CARD_MIN_WIDTH = 150.dp
private val THEME_CARD_HEIGHT = 158.dp

/**
 * Grid of theme tiles. The column count is derived from the width that BoxWithConstraints reports,
 * and rows are built by chunking the theme list.
 */
@Composable
internal fun ThemeCards(
    selected: PulseThemeId,
    onSelect: (PulseThemeId) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val gap = 10.dp
        // As many minimum-width tiles per row as fit, between one and the
        // number of themes. Rows are chunked and tiles get an explicit width.
        val cols = ((maxWidth + gap) / (THEME_CARD_MIN_WIDTH + gap)).toInt()
            .coerceIn(1, PulseThemeId.entries.size)
        // Example: with maxWidth 480dp and at least three themes, cols = (480 + 10) / (150 + 10) =
        // 3.06, which becomes 3. Each tile is then (480 − 2·10) / 3 ≈ 153.3dp. Below 150dp, cols
        // is held at 1 and the tile takes the full width, which is narrower than the minimum.
        val tileWidth = (maxWidth - gap * (cols - 1)) / cols
        Column(
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start,
        ) {
            // The last chunk can be shorter than cols. Because each tile has an explicit width,
            // those tiles keep the same width and sit start-aligned rather than stretching.
            for (row in PulseThemeId.entries.chunked(cols)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (id in row) {
                        ThemeCard(
                            id = id,
                            on = id == selected,
                            onClick = { onSelect(id) },
                            modifier = Modifier.width(tileWidth).height(THEME_CARD_HEIGHT),
                        )
                    }
                }
            }
        }
    }
}

/**
 * One theme tile. Its colours and fonts come from the tile's own theme. The selection stroke and
 * the selected name colour come from the active theme, so the selection looks the same on every
 * tile.
 */
@Composable
private fun ThemeCard(
    id: PulseThemeId,
    on: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val active = LocalPulseStyle.current
    // This is the style of the theme being shown, which may differ from the style in effect for
    // the rest of the screen.
    val s = pulseStyleFor(id)
    // Tile drawn in its own theme; 2dp active-accent stroke when selected, else
    // a 1dp hairline; padding 14, 6 gap.
    val shape = s.controlShape
    // The card-top colour is forced to full alpha, so the tile is opaque. When unselected, crimson
    // themes use their hairline at 42% alpha. Other themes use an opaque hairline blended 30%
    // toward inkFaint.
    Column(
        modifier = modifier
            .testTag("theme-card")
            .pulseFocusRing(shape)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(s.cardTop.copy(alpha = 1f), s.screenBottom)))
            .border(
                width = if (on) 2.dp else 1.dp,
                color = if (on) active.accent else if (s.crimson) s.hairline.copy(alpha = 0.42f) else lerp(s.hairline.copy(alpha = 1f), s.inkFaint, 0.3f),
                shape = shape,
            )
            .selectable(selected = on, onClick = onClick, role = Role.RadioButton)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Accent swatch strip — 3×18×6 bars (distinct, in case accent/warn match).
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // distinct() drops repeated colours, so a theme whose accent, second accent and
            // warning share a value shows fewer than three bars.
            listOf(s.accent, s.accent2, s.warn).distinct().forEach { c ->
                Box(
                    modifier = Modifier
                        .size(width = 18.dp, height = 6.dp)
                        .background(c, RoundedCornerShape(2.dp)),
                )
            }
        }
        // Fixed 40dp slot for the sample numeral in the theme's display face.
        Box(modifier = Modifier.height(40.dp), contentAlignment = Alignment.CenterStart) {
            // wrapContentHeight(unbounded = true) lets the 30sp numeral measure at its natural
            // height even when that exceeds the 40dp slot. It stays centred vertically instead of
            // being squeezed.
            Text(
                "60",
                modifier = Modifier.wrapContentHeight(unbounded = true),
                maxLines = 1,
                style = TextStyle(
                    color = s.ink,
                    fontSize = 30.sp,
                    fontWeight = s.displayWeight,
                    fontFamily = s.display,
                ),
            )
        }
        // Theme name in the theme's title face, fitted to a 22dp slot.
        Box(modifier = Modifier.height(22.dp), contentAlignment = Alignment.CenterStart) {
            // When capsTitles is set, the name is upper-cased. Eclipse themes use normal weight
            // with 0.2em letter spacing, and the others use bold.
            FitText(
                text = if (s.capsTitles) id.label.uppercase() else id.label,
                style = TextStyle(
                    fontFamily = s.title, fontSize = 15.sp,
                    fontWeight = if (s.eclipse) FontWeight.Normal else FontWeight.Bold,
                    letterSpacing = if (s.eclipse) 0.2.em else TextUnit.Unspecified,
                    color = if (on) active.accentBright else s.ink,
                ),
                modifier = Modifier.wrapContentHeight(unbounded = true),
            )
        }
        // Tagline, two lines at most; shrinks with the capped text scale.
        var taglineStyle = TextStyle(color = s.inkDim, fontSize = 11.5.sp, fontFamily = s.body, lineHeight = 15.sp)
        // Only a scale below 1 is applied. Example: at 0.9 the tagline becomes 10.35sp with a
        // 13.5sp line height. A scale of 1 or more leaves the style untouched.
        val textScale = cappedTextScale()
        if (textScale < 1f) {
            taglineStyle = taglineStyle.copy(
                fontSize = taglineStyle.fontSize * textScale,
                lineHeight = taglineStyle.lineHeight * textScale,
            )
        }
        // Limited to two lines and ellipsised, so a long tagline cannot push past the tile's fixed
        // 158dp height.
        Text(id.tagline, style = taglineStyle, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Live overlay preview — renders [OverlayBody] with mock stats over a
 * painted game backdrop.
 */
@Composable
internal fun OverlayPreviewPane(
    preset: OverlayPreset,
    elements: Set<OverlayElement>,
    opacityPercent: Int,
    modifier: Modifier = Modifier,
    scalePercent: Int = 100,
) {
    val s = LocalPulseStyle.current
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("Preview")
        // A 340dp pane with a fixed dark gradient that does not depend on the theme. Only its clip
        // shape and border follow the active style.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(340.dp)
                .clip(s.controlShape)
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF1F2B45), Color(0xFF4A3B52), Color(0xFF15121A)),
                    ),
                )
                .border(1.dp, s.hairline, s.controlShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // Fake game terrain backdrop.
            Canvas(modifier = Modifier.fillMaxWidth().height(340.dp)) {
                // The ground line sits at 62% of the height, about 210.8dp in the 340dp pane.
                val ground = size.height * 0.62f
                // Each pair is (left edge as a fraction of width, height above ground as a
                // fraction of height). Every block is 12% of the width wide and rests on the
                // ground line.
                val blocks = listOf(0.08f to 0.1f, 0.20f to 0.16f, 0.36f to 0.08f, 0.47f to 0.13f, 0.63f to 0.06f, 0.74f to 0.15f, 0.88f to 0.09f)
                blocks.forEachIndexed { i, (x, h) ->
                    drawRect(
                        color = Color(0xFF221D2C),
                        topLeft = Offset(size.width * x, ground - size.height * h),
                        size = Size(size.width * 0.12f, size.height * h),
                    )
                    // The ground fill is drawn once, on the pass for index 3. Blocks lie entirely
                    // above the ground line, so where this sits in the draw order does not change
                    // the picture.
                    if (i == 3) {
                        drawRect(
                            color = Color(0xFF221D2C),
                            topLeft = Offset(0f, ground),
                            size = Size(size.width, size.height - ground),
                        )
                    }
                }
                // A warm glow centred at 70% of the width on the ground line, with a radius of 35%
                // of the width, fading to transparent.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color(0x55FFB27A), Color.Transparent),
                        center = Offset(size.width * 0.7f, ground),
                        radius = size.width * 0.35f,
                    ),
                    radius = size.width * 0.35f,
                    center = Offset(size.width * 0.7f, ground),
                )
            }
            // The real overlay body, padded 8dp from the top edge.
            Box(modifier = Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
                // Wrapping the overlay lets a large scalePercent or a wide preset shrink to fit
                // the pane rather than being cut off at its edges.
                ScaleDownToFit {
                    // The same scalePercent is passed in both scale positions of OverlayConfig.
                    // The stats are the fixed PreviewStats, so the preview never reads live
                    // telemetry.
                    OverlayBody(
                        PreviewStats,
                        OverlayConfig(preset, opacityPercent, true, elements, scalePercent, scalePercent),
                    )
                }
            }
        }
        Text(
            text = "While the overlay is unlocked, tap LAYOUT in game to cycle it. Your item choices stay as they are.",
            style = metaStyle(12.5.sp),
        )
    }
}

/**
 * Measures [content] at its natural size and shrinks it, anchored
 * top-start, so it fits the incoming constraints; it is never enlarged.
 */
@Composable
private fun ScaleDownToFit(
    content: @Composable () -> Unit,
) {
    // remember has no keys because the policy reads nothing from composition. A single instance is
    // reused across recompositions.
    val policy = remember {
        MeasurePolicy { measurables, constraints ->
            val placeable = measurables.first().measure(Constraints())
            // The content is measured with empty Constraints, which gives its natural size.
            // Example: maxWidth 300px and a natural width of 400px give 0.75. coerceAtLeast(1)
            // avoids dividing by zero when the content measures zero wide.
            val widthScale = if (constraints.hasBoundedWidth) {
                constraints.maxWidth / placeable.width.coerceAtLeast(1).toFloat()
            } else {
                1f
            }
            // An unbounded axis gives 1, so that axis never forces shrinking.
            val heightScale = if (constraints.hasBoundedHeight) {
                constraints.maxHeight / placeable.height.coerceAtLeast(1).toFloat()
            } else {
                1f
            }
            // Capping at 1 means content is only ever shrunk. Example: a width scale of 0.75 and a
            // height scale of 1.2 give 0.75 for both axes, which keeps the aspect ratio.
            val scale = minOf(1f, widthScale, heightScale)
            // The reported size is the scaled size, so the parent reserves only the shrunk area.
            // Each dimension is rounded to whole pixels.
            layout((placeable.width * scale).roundToInt(), (placeable.height * scale).roundToInt()) {
                // The scale is applied on a layer with its origin at the top-left. The shrunk
                // drawing then starts at (0, 0) and matches the bounds reported above. Only the
                // first child is measured and placed, so the content must emit at least one layout
                // node.
                placeable.placeWithLayer(0, 0) {
                    scaleX = scale
                    scaleY = scale
                    transformOrigin = TransformOrigin(0f, 0f)
                }
            }
        }
    }
    Layout(content = content, measurePolicy = policy)
}

/**
 * Fixed mock stats for the preview, built once at class load. The frame-time list repeats 59.5, 60
 * and 60.5. At i = 12, 12 % 3 is 0, which gives 59.5 − 7.5 = 52 as a single dip. The cluster
 * readouts reuse the snapshot's 3100 and 1940 and its 734 GPU value, so the numbers in the preview
 * agree with each other.
 */
private val PreviewStats = OverlayStats(
    TelemetrySnapshot(
        mapOf(0 to 1940, 6 to 3100),
        33,
        listOf(30, 22, 41, 18, 35, 27, 88, 64),
        gpuFreqMhz = 734,
        batteryPercent = 75,
        gpuLoadPercent = 66,
        gpuTempC = 58,
        charging = true,
        batteryPowerMw = 5220,
        batteryTempC = 44,
    ),
    FpsReader.FpsSample(
        60f,
        16.7f,
        57f,
        59.8f,
        List(30) { i -> 59.5f + (i % 3) * 0.5f + (if (i == 12) -7.5f else 0f) },
    ),
    2_533_000L,
    "Dragonwing Q8",
    "AutoTDP",
    11.9f,
    minutesLeft = 122,
    autoTdp = AutoTdpReadout(
        listOf(
            ClusterReadout(100, 3100),
            ClusterReadout(55, 1940),
        ),
        100,
        734,
        60,
        biasLabel = "Efficient",
    ),
)
