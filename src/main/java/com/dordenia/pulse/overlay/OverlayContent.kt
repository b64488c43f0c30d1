/*
 * Shows the overlay layout chosen by the caller and places a small power handle in the top-right
 * corner that calls back to switch to Intro. FloatingPanel is the card that layouts wrap their
 * content in. It stays invisible until HandheldMovementListener reports movement, then fades in,
 * and fades out again when movement stops. Its frame is built from the accent colour and corner
 * radius supplied through composition locals, and it can optionally turn drag gestures into
 * per-event offsets for the caller to apply.
 */
package com.dordenia.pulse.overlay

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * DisplayHost.Overlay content wrapper.
 *
 * Renders whichever overlay layout the user picked (Full / Compact / Bar /
 * Two-screen) and a power-button handle that swaps back to Intro.
 */
@Composable
fun OverlayContent(
    state: MonitorState,
    layout: OverlayLayout,
    autoTdpUnlocked: Boolean,
    onSwitchToIntro: () -> Unit,
    onSwitchToPanel: () -> Unit,
    onCommand: (ChatCommand) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Later children of a Box draw above earlier ones, so the power handle declared after the
    // layout always sits on top of it.
    Box(modifier = modifier.fillMaxSize()) {
        when (layout) {
            // Only Full receives the AutoTDP flag and the panel and command callbacks; the other
            // layouts get the state alone.
            OverlayLayout.Full -> OverlayFull(
                state = state,
                autoTdpUnlocked = autoTdpUnlocked,
                onSwitchToPanel = onSwitchToPanel,
                onCommand = onCommand,
            )
            OverlayLayout.Compact -> OverlayCompact(state)
            OverlayLayout.Bar -> OverlayBar(state)
            OverlayLayout.TwoScreen -> OverlayTwoScreen(state)
            // None draws no layout, leaving just the power handle on screen.
            OverlayLayout.None -> Unit
        }

        // clickable comes after padding and size, so the tap target is the 24 dp circle itself
        // rather than the padded area.
        Surface(
            shape = CircleShape,
            color = Color(0x553E3E3E),
            contentColor = Color(0xFFCBD5E1),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(24.dp)
                .clickable { onSwitchToIntro() },
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Filled.PowerSettingsNew,
                    contentDescription = "Switch back to Intro",
                    modifier = Modifier.size(15.dp),
                )
            }
        }
    }
}

/**
 * Shared glass-card wrapper for the overlay. The content gets its own dark
 * surface.
 *
 * [draggable]=true enables drag-to-reposition; each drag delta is reported
 * through [onDrag].
 */
@Composable
internal fun FloatingPanel(
    modifier: Modifier = Modifier,
    draggable: Boolean = false,
    onDrag: (Float, Float) -> Unit = { _, _ -> },
    content: @Composable BoxScope.() -> Unit,
) {
    // Show the panel only while the device is moving. Fades in over
    // 200 ms and out over 400 ms.
    val inHand = remember { mutableStateOf(false) }
    // The duration reads the same flag as the target, so a switch to true animates toward 1 over
    // 200 ms and a switch to false animates toward 0 over 400 ms. The flag starts false, so the
    // panel begins fully transparent.
    val alpha by animateFloatAsState(
        targetValue = if (inHand.value) 1f else 0f,
        animationSpec = androidx.compose.animation.core.tween(
            durationMillis = if (inHand.value) 200 else 400,
        ),
        label = "panel-alpha",
    )
    // Each movement report rewrites the flag, which changes the animation target on the next
    // recomposition.
    HandheldMovementListener { moving -> inHand.value = moving }

    // Accent-coloured hairline ring around the panel.
    val accent = PanelAccent.current
    val radius = PanelMetrics.current.cardCornerRadius
    val ringBrush = Brush.linearGradient(
        colorStops = arrayOf(
            0f to accent.copy(alpha = 0.35f),
            0.55f to accent.copy(alpha = 0.05f),
            1f to accent.copy(alpha = 0.25f),
        ),
    )
    val outlineBrush = Brush.linearGradient(
        colorStops = arrayOf(
            0f to accent,
            0.5f to accent.copy(alpha = 0.6f),
            1f to accent,
        ),
    )
    val shape = RoundedCornerShape(radius)
    // Modifier order sets the layering: alpha fades everything; the first border draws before the
    // clip; the background fills the clipped shape; the second border draws over that background;
    // padding insets the content 8 dp inside both borders. Alpha only affects drawing, so a fully
    // faded panel still takes up its space.
    Box(
        modifier = modifier
            .alpha(alpha)
            .border(width = 1.dp, brush = ringBrush, shape = shape)
            .clip(shape)
            .background(surfacePanelBrush)
            .border(width = 1.dp, brush = outlineBrush, shape = shape)
            .then(
                if (draggable) {
                    // Keyed on Unit, so the gesture detector keeps running across recompositions
                    // instead of restarting.
                    Modifier.pointerInput(Unit) {
                        detectDragGestures { change, drag ->
                            change.consume()
                            // Each call carries only the movement since the last event, in pixels,
                            // not a running total. For example, a 12 px move right and 5 px up
                            // reports onDrag(12f, -5f).
                            onDrag(drag.x, drag.y)
                        }
                    }
                } else Modifier,
            )
            .padding(8.dp),
        content = content,
    )
}
