package com.dordenia.pulse.ui.v2

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.launch

/** Provides a bring-into-view spec that keeps the PadReveal margins around focused content. */
@Composable
fun PadRevealMargins(content: @Composable () -> Unit) {
    // The spec is remembered per density, so the reveal margins are converted to pixels once and
    // rebuilt only when density changes.
    val density = LocalDensity.current
    val spec =
        remember(density) {
            val topPx = with(density) { PadReveal.TOP.toPx() }
            val bottomPx = with(density) { PadReveal.BOTTOM.toPx() }
            // Every bring-into-view request from descendants of content uses this spec, so its
            // scroll distance comes from PadReveal.distance with the top and bottom margins in
            // pixels.
            object : BringIntoViewSpec {
                override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float) =
                    PadReveal.distance(offset, size, containerSize, topPx, bottomPx)
            }
        }
    // Only the composables inside content see this spec; siblings outside keep the default.
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}

/** D-pad up/down moves focus on a scrollable Column; when focus can't move, the page scrolls a step. */
fun Modifier.padScroll(state: ScrollState, leavesAtEnds: Boolean = false): Modifier =
    padScroll(state, leavesAtEnds) { state.viewportSize }

/** Same for a lazy grid, whose viewport is its visible height. */
fun Modifier.padScroll(state: LazyGridState): Modifier =
    padScroll(state, leavesAtEnds = false) { state.layoutInfo.viewportSize.height }

/**
 * Both public overloads share this body; viewportPx is read when a key arrives, so the scroll step
 * follows the viewport size at that moment.
 */
private fun Modifier.padScroll(
    state: ScrollableState,
    leavesAtEnds: Boolean,
    viewportPx: () -> Int,
): Modifier = composed {
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // As a non-preview handler it runs after the focused descendant has seen the event, so a key
    // that descendant consumes never arrives here.
    onKeyEvent(
        remember(focus, viewportPx, state, scope) {
            { event: KeyEvent ->
                val down = event.key == Key.DirectionDown
                val up = event.key == Key.DirectionUp
                // Any other key returns false and keeps propagating; for up and down, only the
                // key-down acts, while key-up also returns false.
                if (!down && !up) {
                    false
                } else if (event.type != KeyEventType.KeyDown) {
                    false
                } else {
                    // The page scrolls only when focus could not move in that direction.
                    val moved = focus.moveFocus(if (down) FocusDirection.Down else FocusDirection.Up)
                    if (!moved) {
                        // For example, a 1000 px viewport gives a 700 px animated scroll; if the
                        // list can't scroll further that way, nothing happens, but the key is
                        // still consumed.
                        val step = viewportPx() * PAD_SCROLL_STEP
                        if (if (down) state.canScrollForward else state.canScrollBackward) {
                            // The scroll animation is a suspend call, so it runs in the remembered
                            // scope instead of the key handler.
                            scope.launch { state.animateScrollBy(if (down) step else -step) }
                        }
                    }
                    // The key-down is consumed whether focus moved, the page scrolled or neither,
                    // so the arrow never reaches outer handlers.
                    true
                }
            }
        },
    )
        .focusProperties {
            // With leavesAtEnds false, up and down exits are always cancelled, so focus stays
            // inside the group. With true, focus may leave only where no more scrolling is
            // possible in that direction. Left, right and every other direction exit normally.
            exit = { direction ->
                val stays =
                    when (direction) {
                        FocusDirection.Down -> !leavesAtEnds || state.canScrollForward
                        FocusDirection.Up -> !leavesAtEnds || state.canScrollBackward
                        else -> false
                    }
                if (stays) FocusRequester.Cancel else FocusRequester.Default
            }
        }
        .focusGroup()
}

/**
 * Outlined text field that reads as a plain button until you select it. While idle it is read-only
 * so the d-pad steps straight past. OK enters typing and opens the keyboard; a keyboard action or
 * closing the keyboard returns to browsing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PadTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    imeAction: ImeAction = ImeAction.Done,
    shape: Shape = OutlinedTextFieldDefaults.shape,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
) {
    // When false the field is read-only, so the d-pad passes over it; when true it is editable.
    var typing by remember { mutableStateOf(false) }
    val inputModes = LocalInputModeManager.current
    val manager = LocalSoftwareKeyboardController.current
    // The field and the effect below share this source, so a touch release on the field enters
    // typing mode.
    val interaction = remember { MutableInteractionSource() }
    // A completed press (release) on the field enters typing mode.
    LaunchedEffect(interaction) { interaction.interactions.collect { if (it is PressInteraction.Release) typing = true } }
    // Closing the keyboard also leaves typing mode. Skip the initial not-visible reading so first
    // composition doesn't reset.
    val imeVisible = WindowInsets.isImeVisible
    // This starts false, so the first reading, where the keyboard is not visible, counts as no
    // change.
    var imeWasVisible by remember { mutableStateOf(false) }
    // Trace: the first run sees false and false and only records false. When the keyboard opens,
    // true is recorded. When it closes, typing turns false.
    LaunchedEffect(imeVisible) {
        if (imeWasVisible && !imeVisible) typing = false
        imeWasVisible = imeVisible
    }
    val keyboardOptions = KeyboardOptions(imeAction = imeAction)
    // Any IME action hides the keyboard and leaves typing mode; if there is no keyboard
    // controller, only the mode changes.
    val keyboardActions =
        KeyboardActions(onAny = { manager?.hide(); typing = false })
    // Through padThrough, an OK press turns typing on and shows the keyboard. Once typing, left,
    // right and Enter reach the field for editing, while up and down still move focus away. Moving
    // focus away then clears typing.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            modifier
                // Focus keeps typing mode only if already typing or gained by touch.
                .onFocusChanged { typing = it.isFocused && (typing || inputModes.inputMode == InputMode.Touch) }
                .padThrough(typing) { typing = true; manager?.show() },
        readOnly = !typing,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        interactionSource = interaction,
        shape = shape,
        colors = colors,
    )
}

/**
 * Handles d-pad keys before the wrapped control: arrows move focus and OK/Enter invokes
 * [onConfirm]. While [typing], left/right and Enter are left to the control.
 */
fun Modifier.padThrough(
    typing: Boolean = false,
    onConfirm: () -> Unit,
): Modifier = composed {
    val focus = LocalFocusManager.current
    // A preview handler runs before the wrapped control, so the arrows it takes never reach the
    // control.
    onPreviewKeyEvent(
        remember(typing, focus, onConfirm) {
            { event: KeyEvent ->
                val direction =
                    when {
                        // Up and down always move focus, even while typing.
                        event.key == Key.DirectionDown -> FocusDirection.Down
                        event.key == Key.DirectionUp -> FocusDirection.Up
                        event.key == Key.DirectionLeft && !typing -> FocusDirection.Left
                        event.key == Key.DirectionRight && !typing -> FocusDirection.Right
                        else -> null
                    }
                // DirectionCenter confirms even while typing. Enter and NumPadEnter confirm only
                // when not typing, so they reach the IME action while typing.
                val confirms =
                    event.key == Key.DirectionCenter ||
                        (!typing && (event.key == Key.Enter || event.key == Key.NumPadEnter))
                when {
                    direction != null -> {
                        // The matching key-up is also consumed but does nothing, so each press
                        // acts exactly once.
                        if (event.type == KeyEventType.KeyDown) focus.moveFocus(direction)
                        true
                    }
                    confirms -> {
                        // Both typing and onConfirm are keys of the remembered handler, so it is
                        // rebuilt when either changes and never calls a stale callback.
                        if (event.type == KeyEventType.KeyDown) onConfirm()
                        true
                    }
                    else -> false
                }
            }
        },
    )
}

/** Portion of the viewport scrolled per directional press. */
private const val PAD_SCROLL_STEP = 0.7f
