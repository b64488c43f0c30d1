/*
 * Builds the app's top-level chrome in Compose: a themed backdrop with optional dimming scrims, a
 * left navigation rail, and the body of the selected destination, plus shared pieces such as the
 * app mark, screen title, master switch and battery readout. PulsePages maps the selected NavDest
 * to one of its page lambdas and passes it as the body of PulseShell, which lays NavRail beside
 * that body. NavRail draws its own full-height background and hands vertical placement to
 * RailStack, which can switch the rail's spacing from board to compact during measurement. The
 * eclipse and crimson flags of LocalPulseStyle recur throughout, choosing scrims, shapes, tints
 * and text styles.
 */
package com.dordenia.pulse.ui.v2

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.dordenia.pulse.R
import com.dordenia.pulse.ui.theme.CardForm
import com.dordenia.pulse.ui.theme.HudBackground
import com.dordenia.pulse.ui.theme.LabelMark
import com.dordenia.pulse.ui.theme.LocalPulseStyle
import kotlin.math.max

/**
 * Smallest space kept between the rail's top and bottom groups; RailStack adds it to the height
 * the two groups need before comparing that height with the viewport.
 */
private val RAIL_MIN_GAP = 12.dp

/**
 * Root app shell: the themed backdrop + a left nav rail + the current
 * screen body. Pulse has four destinations: Tune, Games, Settings and Device.
 */
@Composable
fun PulseShell(
    selected: NavDest,
    onNavigate: (NavDest) -> Unit,
    linked: Boolean,
    railFooter: (@Composable () -> Unit)? = null,
    badges: Set<NavDest> = emptySet(),
    content: @Composable () -> Unit,
) {
    HudBackground(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
        // Under 600dp of width the shell is compact, which only narrows the rail from 92dp to 72dp
        // below.
        val compact = this.maxWidth < 600.dp
        val style = LocalPulseStyle.current
        // Tune gets no scrim; eclipse and crimson dim every other page.
        val dimPage = style.eclipse && selected != NavDest.TUNE
        val crimsonPage = style.crimson && selected != NavDest.TUNE
        // Scrims are drawn before the Row, so they sit over the backdrop but under both rail and
        // body. The two flags are checked separately, so a style with both set stacks both
        // gradients.
        if (dimPage) {
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Black.copy(alpha = 0.66f), 0.17f to Color.Black.copy(alpha = 0.64f), 0.36f to Color.Black.copy(alpha = 0.48f), 1f to Color.Black.copy(alpha = 0.48f))))
        }
        if (crimsonPage) {
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Black.copy(alpha = 0.58f), 0.2f to Color.Black.copy(alpha = 0.62f), 1f to Color.Black.copy(alpha = 0.64f))))
        }
        // systemBarsPadding keeps rail and body clear of the system bars, while the backdrop and
        // scrims above still fill the whole screen.
        Row(
            Modifier.fillMaxSize().systemBarsPadding(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            NavRail(selected, onNavigate, linked, if (compact) 72f.dp else 92f.dp, railFooter, badges)
            // weight(1f) gives the body all the width left after the fixed-width rail.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                PadRevealMargins(content)
            }
        }
        }
    }
}

/** The four top-level destinations; shows the page for the selected one. */
@Composable
fun PulsePages(
    selected: NavDest,
    onNavigate: (NavDest) -> Unit,
    linked: Boolean,
    railFooter: (@Composable () -> Unit)? = null,
    tune: @Composable () -> Unit,
    games: @Composable () -> Unit,
    settings: @Composable () -> Unit,
    device: @Composable () -> Unit = { Placeholder("Detect the device from Settings.") },
    badges: Set<NavDest> = emptySet(),
) {
    PulseShell(
        selected = selected,
        onNavigate = onNavigate,
        linked = linked,
        railFooter = railFooter,
        badges = badges,
    ) {
        // The when covers every NavDest, so a new destination needs a branch here and another in
        // RailItem's icon mapping.
        when (selected) {
            NavDest.TUNE -> tune()
            NavDest.GAMES -> games()
            NavDest.SETTINGS -> settings()
            NavDest.DEVICE -> device()
        }
    }
}

/**
 * Draws the rail's tinted background and right-edge hairline, then places the app mark, one
 * RailItem per destination, the optional footer and the link indicator through RailStack. The
 * width comes from PulseShell; items get 20dp less so the selected item's side bar has room.
 */
@Composable
private fun NavRail(
    selected: NavDest, onNavigate: (NavDest) -> Unit, linked: Boolean, width: Dp,
    footer: (@Composable () -> Unit)?, badges: Set<NavDest>,
) {
    val s = LocalPulseStyle.current
    // Background extends into the top/bottom insets (full-bleed under the
    // status bar and gesture area).
    val bars = WindowInsets.systemBars
    // Density turns the system bar insets into pixels for the background drawing below.
    val density = LocalDensity.current
    BoxWithConstraints(
        Modifier
            .width(width)
            .fillMaxHeight()
            .drawBehind {
                // The top inset is negated so the rectangle starts above the rail's own bounds.
                // For example, with a 24px status bar and a 48px gesture area, top is -24 and the
                // rectangle is height + 72px tall, reaching under both bars.
                val top = -bars.getTop(density).toFloat()
                val bottom = size.height + bars.getBottom(density)
                drawRect(s.screenBottom.copy(alpha = if (s.eclipse) 0.72f else 0.55f),
                    Offset(0f, top), Size(size.width, bottom - top))
                // Drawn at width - 1 so the 1dp line sits on the rail's right edge, separating it
                // from the body.
                drawLine(s.hairline, Offset(size.width - 1f, top),
                    Offset(size.width - 1f, bottom), 1.dp.toPx())
            },
    ) {
        // The rail tries board spacing first, drops to compact spacing if that
        // does not fit, and scrolls if even compact overflows the viewport.
        val viewport = maxHeight
        // Caps the text scale for everything on the rail.
        CappedTextScale {
        // Scrolling takes effect only when RailStack reports a height taller than the viewport;
        // otherwise the content fits exactly.
        Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // sp is the spacing RailStack currently holds, board first and compact once it has
            // found board too tall.
            RailStack(viewport) { sp ->
            // Top group: mark and destinations.
            Column(
                Modifier.padding(top = sp.edge),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AppMark(sp.mark)
                Spacer(Modifier.height(sp.afterMark))
                Column(verticalArrangement = Arrangement.spacedBy(sp.gap),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // Rail order follows NavDest.entries. Each item's box is 10dp wider than the
                    // width passed here, leaving space for the selected bar on its left.
                    NavDest.entries.forEach { dest ->
                        RailItem(dest, dest == selected, width = width - 20.dp,
                            padV = sp.itemPad, badge = dest in badges) { onNavigate(dest) }
                    }
                }
            }
            // Bottom group: optional footer and link status.
            Column(
                Modifier.padding(bottom = sp.edge),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The spacer after the footer is added only when a footer is given, so a rail
                // without one keeps the link dot right at the group's top.
                footer?.let { it(); Spacer(Modifier.height(sp.edge)) }
                // The dot uses s.good while linked and s.hot otherwise, matching the LINKED or NO
                // LINK label under it.
                Box(Modifier.size(8.dp).background(if (linked) s.good else s.hot, CircleShape))
                Spacer(Modifier.height(6.dp))
                Text(if (linked) "LINKED" else "NO LINK",
                    style = labelStyle(10.sp, s.inkDim, tracking = 0.16f))
            }
            }
        }
        }
    }
}

/** Measures the rail's two groups, pinning the first to the top and the
 *  second to the bottom. If they don't fit the viewport the spacing switches
 *  to compact; if they still don't fit, the layout grows past the viewport so
 *  the outer scroll can reach the bottom group. */
@Composable
private fun RailStack(
    viewport: Dp,
    content: @Composable (RailSpacing) -> Unit,
) {
    // Starts over from board spacing whenever the viewport changes.
    val spacing = remember(viewport) { mutableStateOf(RailSpacing.BOARD) }
    // The content must emit exactly two top-level layouts, the top and bottom groups, in that
    // order; with fewer, measurables[1] throws.
    Layout(content = { content(spacing.value) }) { measurables, constraints ->
        val loose = Constraints(maxWidth = constraints.maxWidth)
        val top = measurables[0].measure(loose)
        val bottom = measurables[1].measure(loose)
        // viewport is the rail's maxHeight from NavRail's BoxWithConstraints, so it is the visible
        // height, not the scrolled height.
        val vp = viewport.roundToPx()
        // Example at density 1: viewport 640, top group 500, bottom group 120, so need = 632 and
        // board spacing stays. With a 540 top group, need = 672 > 640, and the switch below
        // happens.
        val need = top.height + bottom.height + RAIL_MIN_GAP.roundToPx()
        // Writing the state during measurement makes the content recompose with compact spacing
        // and measure again. Since nothing sets board again until the viewport changes, this step
        // runs at most once per viewport.
        if (spacing.value == RailSpacing.BOARD && need > vp) {
            // Only ever steps down from board to compact, so this settles
            // after a single change.
            spacing.value = RailSpacing.COMPACT
        }
        // When the groups fit, h equals the viewport and the bottom group sits on the bottom edge;
        // when even compact is too tall, h grows to need so the outer scroll can reach the bottom
        // group.
        val h = max(vp, need)
        layout(constraints.maxWidth, h) {
            // Both groups are centred horizontally; the bottom group is placed at h minus its own
            // height.
            top.placeRelative((constraints.maxWidth - top.width) / 2, 0)
            bottom.placeRelative((constraints.maxWidth - bottom.width) / 2, h - bottom.height)
        }
    }
}

/** The app mark, built from the launcher background and foreground art:
 *  full-colour by default, ember-tinted in crimson, desaturated in eclipse.
 *  The foreground art is drawn at 1.5× its slot so it overflows the frame
 *  like a launcher icon. Clipped to the style shape. */
@Composable
fun AppMark(size: Dp = 56.dp) {
    val s = LocalPulseStyle.current
    // Eclipse always uses a circle; other styles use the style's control shape for both the clip
    // and the border.
    val shape = if (s.eclipse) CircleShape else s.controlShape
    Box(
        Modifier.size(size).clip(shape)
            .border(1.dp, s.accent.copy(alpha = 0.45f), shape),
        contentAlignment = Alignment.Center,
    ) {
        if (!s.eclipse && !s.crimson) {
            // Eclipse and crimson sit on a black frame instead of the backdrop.
            Image(painter = painterResource(R.drawable.ic_launcher_background),
                contentDescription = null, modifier = Modifier.fillMaxSize())
        } else {
            Box(Modifier.fillMaxSize().background(Color.Black))
        }
        // The foreground is drawn over either the launcher background art or the black frame,
        // whichever the branch above chose.
        val fg = painterResource(R.drawable.ic_pulse_foreground)
        // Eclipse removes all saturation (grey), crimson applies EmberMark, and every other style
        // draws the art unfiltered.
        val tone = when {
            s.eclipse -> ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
            s.crimson -> EmberMark
            else -> null
        }
        // Drawn at 1.5× the box, so a 56dp mark paints an 84dp image and the Box clip trims 14dp
        // on each side.
        Image(painter = fg, contentDescription = "PULSE",
            modifier = Modifier.size(size * 1.5f), colorFilter = tone)
    }
}

/**
 * Colour matrix used by AppMark for crimson. Each of the first three rows makes one output channel
 * from weighted input red, green and blue with zero offset, and the fourth row passes alpha
 * through unchanged.
 */
private val EmberMark: ColorFilter = ColorFilter.colorMatrix(
    ColorMatrix(floatArrayOf(
        0.45f, 0.75f, 0.25f, 0f, 0f,
        0.10f, 0.42f, 0.10f, 0f, 0f,
        0.06f, 0.18f, 0.06f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    )),
)

/**
 * One rail tab: a box 10dp wider than the tab, with the icon and label centred in it and an
 * optional NEW badge in its top-end corner.
 */
@Composable
private fun RailItem(dest: NavDest, selected: Boolean, width: Dp, padV: Dp, badge: Boolean, onClick: () -> Unit) {
    val s = LocalPulseStyle.current
    // The selected tab carries an accent side-mark outside its left edge plus
    // a tonal fill; idle tabs stay plain.
    val shape = s.controlShape
    Box(
        Modifier
            .width(width + 10.dp)
            .drawBehind {
                // The bar is drawn at x = -10dp, outside the box's left edge, and spans 30% to 70%
                // of its height. For example, a 60px tall item gets a bar from 18px to 42px.
                if (selected) {
                    // Short accent bar just left of the item.
                    val bar = 3.dp.toPx()
                    drawRect(
                        color = s.accent,
                        topLeft = Offset(-10.dp.toPx(), size.height * 0.3f),
                        size = Size(bar, size.height * 0.4f),
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters: clip comes before the fill and border so both follow the shape,
        // selectable comes after them so the touch ripple is clipped too, and the padding comes
        // last so it lies inside the touch area.
        Column(
            Modifier
                .width(width)
                .pulseFocusRing(shape)
                .clip(shape)
                .then(
                    if (selected) {
                        // Eclipse fills the selected tab with a faint white gradient instead of
                        // the accent colour.
                        val tonalTop = if (s.eclipse) Color.White.copy(alpha = 0.07f)
                        else s.accent.copy(alpha = 0.16f)
                        val tonalBottom = if (s.eclipse) Color.White.copy(alpha = 0.02f)
                        else s.accent.copy(alpha = 0.05f)
                        Modifier
                            .background(Brush.verticalGradient(listOf(tonalTop, tonalBottom)))
                            .border(1.dp, s.accent.copy(alpha = 0.55f), shape)
                    } else Modifier,
                )
                .selectable(selected = selected, role = Role.Tab, onClick = onClick)
                .padding(vertical = padV),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
        val tint = if (selected) s.accent else s.inkDim
        when (dest) {
            // Tune uses the custom wave glyph; the other destinations use Material rounded icons
            // at the same 20dp size.
            NavDest.TUNE     -> PulseWaveGlyph(tint, Modifier.size(20.dp))
            NavDest.GAMES    -> Icon(Icons.Rounded.SportsEsports, null, Modifier.size(20.dp), tint = tint)
            NavDest.SETTINGS -> Icon(Icons.Rounded.Settings, null, Modifier.size(20.dp), tint = tint)
            NavDest.DEVICE   -> Icon(Icons.Rounded.Memory, null, Modifier.size(20.dp), tint = tint)
        }
        FitText(
            dest.label, bodyStyle(12.5.sp, if (selected) s.accentBright else s.inkDim, FontWeight.SemiBold),
            Modifier.padding(horizontal = 4.dp),
        )
        }
        // Aligned to the outer box, so the badge overlaps the tab's top-right corner and is not
        // offset by the tab's padding.
        if (badge) NewBadge(Modifier.align(Alignment.TopEnd).padding(top = 2.dp, end = 4.dp))
    }
}

@Composable
private fun NewBadge(modifier: Modifier = Modifier) {
    val s = LocalPulseStyle.current
    // The badge text takes the screenBottom colour on an accent fill.
    Text("NEW", modifier = modifier.clip(s.chipShape).background(s.accent).padding(horizontal = 4.dp, vertical = 1.dp),
        style = labelStyle(7.5.sp, s.screenBottom, tracking = 0.12f))
}

/** Standalone editorial title + supporting copy. Screens provide the exact
 *  copy; the shared component owns role sizing and per-theme rendering. */
@Composable
fun ScreenTitle(title: String, subtitle: String?, modifier: Modifier = Modifier) {
    val s = LocalPulseStyle.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // SLASH styles prefix the title with an accent "/ " at the same 30sp size.
            if (s.labelMark == LabelMark.SLASH) {
                Text("/ ", style = numStyle(30.sp, s.accent))
            }
            val rendered = if (s.capsTitles) title.uppercase() else title
            // Tracking: 0.26em for eclipse caps titles, 0.06em for other caps titles, otherwise
            // the font default. Eclipse also passes the same 30sp and 0.26 values to trimTracking.
            Text(rendered, maxLines = 1,
                modifier = fitLine(
                    if (s.eclipse) trimTracking(Modifier, 30.sp, 0.26f) else Modifier,
                    s,
                ),
                style = numStyle(30.sp, s.ink).copy(
                    fontWeight = s.titleWeight,
                    fontFamily = s.title,
                    letterSpacing = if (s.capsTitles) (if (s.eclipse) 0.26f else 0.06f).em else TextUnit.Unspecified,
                ))
        }
        // A null subtitle drops the whole second row.
        if (subtitle != null) Row(verticalAlignment = Alignment.CenterVertically) {
            // The short accent rule only appears when the card form is not GLASS and neither
            // eclipse nor crimson is set.
            if (s.cardForm != CardForm.GLASS && !s.eclipse && !s.crimson) {
                Box(Modifier.size(26.dp, 2.dp)
                    .background(Brush.horizontalGradient(listOf(s.accent, Color.Transparent)), RoundedCornerShape(1.dp)))
                Spacer(Modifier.width(10.dp))
            }
            // The subtitle is uppercased whatever capsTitles says.
            Text(subtitle.uppercase(), maxLines = 1,
                modifier = fitLine(Modifier, s),
                style = labelStyle(10.5.sp, s.inkDim, tracking = 0.2f))
        }
    }
}

/** The master switch: a capsule with the PULSE label and a switch; the whole
 *  row toggles. */
@Composable
fun MasterSwitchChip(enabled: Boolean, onChange: (Boolean) -> Unit) {
    val s = LocalPulseStyle.current
    // The radial gradient centre and radius are raw pixels, not dp, so the glow covers a different
    // share of the chip on different screen densities. Eclipse uses two equal stops, which gives a
    // flat dark fill.
    Row(
        Modifier.height(44.dp).pulseFocusRing(s.controlShape).clip(s.controlShape).background(
            Brush.radialGradient(
                if (s.eclipse) listOf(Color.Black.copy(alpha = 0.55f), Color.Black.copy(alpha = 0.55f))
                else listOf(s.accent.copy(alpha = if (enabled) 0.20f else 0.06f),
                    s.cardBottom.copy(alpha = 0.80f)),
                center = Offset(60f, 120f), radius = 260f))
            .border(1.dp, if (enabled) s.accent.copy(alpha = 0.55f) else s.hairline, s.controlShape)
            // The whole master row is one switch target; TalkBack then speaks
            // the action instead of separate text/thumb fragments.
            .clickable(role = Role.Switch) { onChange(!enabled) }
            .padding(start = 16.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Eclipse uses a larger, normal-weight label in ink; other styles brighten the label only
        // while enabled.
        val dialogue = if (s.eclipse) labelStyle(14.sp, s.ink, tracking = 0.3f).copy(fontWeight = FontWeight.Normal)
            else labelStyle(12.sp, if (enabled) s.accentBright else s.inkDim, tracking = 0.24f)
        Text("PULSE", style = dialogue)
        PulseSwitch(enabled, null)
    }
}

/** Battery gauge, percentage and time left; shows "charging" while charging. */
@Composable
fun RailBattery(percent: Int?, minutesLeft: Int?, charging: Boolean) {
    val s = LocalPulseStyle.current
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Box(
            Modifier.size(24.dp, 12.dp).border(1.2.dp, s.inkDim, RoundedCornerShape(2.5.dp)).padding(2.dp),
        ) {
            // A null percent shows an empty gauge, and values outside 0 to 100 are clamped, so 130
            // fills it completely.
            val frac = ((percent ?: 0) / 100f).coerceIn(0f, 1f)
            // A null percent counts as 100 here, so an unknown level never shows the low colour;
            // 15 or below turns it hot.
            val fill = if ((percent ?: 100) <= 15) s.hot else s.good
            Box(Modifier.fillMaxHeight().fillMaxWidth(frac).background(fill, RoundedCornerShape(1.dp)))
        }
        Text(if (percent != null) "${percent}%" else "—", maxLines = 1,
            style = numStyle(15.sp).copy(fontWeight = FontWeight.SemiBold))
        val text = when {
            charging -> "charging"
            // Charging takes priority over any time left. For example, 135 minutes shows "2h 15m",
            // 60 shows "1h 00m" and 45 shows "45m".
            minutesLeft != null -> (if (minutesLeft >= 60) "${minutesLeft / 60}h ${"%02d".format(minutesLeft % 60)}" else "$minutesLeft") + "m"
            else -> "—"
        }
        FitText(text, metaStyle(11.sp))
    }
}

/**
 * Same hours and minutes split as RailBattery but with spaced units: 65 gives "1 h 05 m" and 45
 * gives "45 m".
 */
fun formatMinutes(min: Int): String =
    (if (min >= 60) "${min / 60} h ${"%02d".format(min % 60)}" else "$min") + " m"
