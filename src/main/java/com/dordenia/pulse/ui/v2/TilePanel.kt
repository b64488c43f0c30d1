/*
 * Draws a quick panel over a dimmed scrim: tapping the scrim calls onDismiss, while taps on the
 * bottom card are swallowed. The card holds a header (title, note, open-app button), a grid of
 * mode tiles and an AutoTDP area, whose frame target and bias pickers appear only while the mode
 * is AUTO_TDP. The width measured by BoxWithConstraints drives the layout: it picks five or three
 * tile columns, and the three-column case also stacks the AutoTDP pickers. The panel keeps no
 * selection state of its own. Each choice goes out through a callback, and the caller supplies new
 * parameters to redraw.
 */
package com.dordenia.pulse.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordenia.pulse.data.AutoTuneController
import com.dordenia.pulse.model.AutoTdpBias
import com.dordenia.pulse.model.PerAppConfig
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.model.TilePlan
import com.dordenia.pulse.overlay.eclipseEdge
import com.dordenia.pulse.ui.theme.LocalPulseStyle

/**
 * Fixed height of each Labelled row. With ROW_GAP it sets the minimum height of the AutoTDP area,
 * for example 46 + 12 + 46 = 104dp when stacked.
 */
private val CONTROL_HEIGHT = 46.dp
private val ROW_GAP = 12.dp

/**
 * Quick-tile panel: a dismissable scrim with a bottom-anchored card holding
 * the mode tiles and the AutoTDP controls.
 */
@Composable
fun TilePanel(
    mode: TilePlan.Mode,
    fpsTarget: Int,
    fpsOptions: List<Int>,
    bias: AutoTdpBias,
    showWattCaps: Boolean,
    note: String?,
    onMode: (TilePlan.Mode) -> Unit,
    onFpsTarget: (Int) -> Unit,
    onBias: (AutoTdpBias) -> Unit,
    onOpenApp: () -> Unit,
    onDismiss: () -> Unit,
) {
    val style = LocalPulseStyle.current
    // Given to the first mode tile so that keyboard users start focus on the tiles.
    val current = remember { FocusRequester() }
    // The pointerInput key is onDismiss, so a new dismiss lambda restarts the tap detector instead
    // of calling a stale one.
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.45f))
            .pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
    ) {
        // systemBarsPadding comes before the inner padding, which keeps the card clear of the
        // system bars. widthIn caps the card at 920dp on wide screens, and fillMaxWidth fills up
        // to that cap. The style-specific edge modifier is applied before clip and background.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .systemBarsPadding()
                .padding(12.dp)
                .widthIn(max = 920.dp)
                .fillMaxWidth()
                .then(
                    if (style.eclipse) Modifier.eclipseEdge(style.cardRadius)
                    else if (style.crimson) Modifier.emberRim(style.cardRadius)
                    else Modifier,
                )
                .clip(style.cardShape)
                .background(MaterialTheme.colorScheme.surface)
                // Swallow taps so they don't reach the dismissing scrim.
                .pointerInput(Unit) { detectTapGestures {} },
        ) {
            PCard(flat = true, padding = 12.dp) {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // At 560dp or wider there are five columns, so 600dp gives 5 and 400dp gives
                    // 3. The value 3 also means the AutoTDP pickers are stacked.
                    val columns = if (maxWidth >= 560.dp) 5 else 3
                    val inputMode = LocalInputModeManager.current.inputMode
                    // Keyed on inputMode, so the effect runs again each time input switches to
                    // keyboard. runCatching drops any exception from requestFocus, such as one
                    // raised when the requester is not yet attached.
                    LaunchedEffect(inputMode) {
                        if (inputMode == InputMode.Keyboard) runCatching { current.requestFocus() }
                    }
                    // The scroll keeps all content reachable when the card is taller than the
                    // space left above the system bars.
                    Column(
                        Modifier
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            Text(
                                "PULSE",
                                style = if (style.eclipse) labelStyle(
                                    15.sp,
                                    style.ink,
                                    0.34f,
                                ).copy(fontWeight = FontWeight.Light) else labelStyle(
                                    12.sp,
                                    style.accentBright,
                                    0.24f,
                                ),
                                maxLines = 1,
                            )
                            // A null note shows as empty text. weight(1f) gives this text the
                            // space left between the title and the button, and it ellipsizes after
                            // two lines.
                            Text(
                                note ?: "",
                                style = bodyStyle(
                                    13.sp,
                                    style.ink,
                                ).copy(lineHeight = 16.sp),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                                textAlign = TextAlign.End,
                            )
                            GhostButton("Open PULSE", onOpenApp)
                        }
                        // When the mode has no tier, it falls back to PowerTier.CUSTOM. Both tier
                        // callbacks are turned into a mode through TilePlan.Mode.of.
                        ModeTiles(
                            mode == TilePlan.Mode.AUTO_TDP,
                            mode.tier ?: PowerTier.CUSTOM,
                            { onMode(TilePlan.Mode.AUTO_TDP) },
                            { onMode(TilePlan.Mode.of(it)) },
                            { onMode(TilePlan.Mode.of(it)) },
                            columns = columns,
                            firstTileFocusRequester = current,
                        )
                        // stacked follows the narrow tile layout, so both parts of the panel
                        // switch at the same width.
                        AutoTdpRow(
                            shown = mode == TilePlan.Mode.AUTO_TDP,
                            stacked = columns == 3,
                            fpsTarget = fpsTarget,
                            fpsOptions = fpsOptions,
                            bias = bias,
                            showWattCaps = showWattCaps,
                            onFpsTarget = onFpsTarget,
                            onBias = onBias,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun AutoTdpRow(
    shown: Boolean,
    stacked: Boolean,
    fpsTarget: Int,
    fpsOptions: List<Int>,
    bias: AutoTdpBias,
    showWattCaps: Boolean,
    onFpsTarget: (Int) -> Unit,
    onBias: (AutoTdpBias) -> Unit,
) {
    // The minimum height is reserved even when the pickers are hidden. The hint text therefore
    // takes the same space as the controls, and the card height does not jump when the mode
    // changes.
    Box(
        Modifier.fillMaxWidth().heightIn(
            min = if (stacked) CONTROL_HEIGHT + ROW_GAP + CONTROL_HEIGHT else CONTROL_HEIGHT,
        ),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Outside AutoTDP, a hint replaces the controls, and return@Box leaves the content lambda
        // early.
        if (!shown) {
            Text("Pick AutoTDP for a frame target and bias.", style = metaStyle(12.5.sp))
            return@Box
        }
        // The pickers are composable lambdas that take a modifier, so the same picker can be
        // placed in a Column or a Row with different sizing.
        val target = @Composable { modifier: Modifier ->
            Labelled(
                "Target",
                modifier,
            ) {
                PSegmented(
                    fpsOptions.map {
                        Seg(
                            PerAppConfig.fpsTargetLabel(it)
                                .removeSuffix(" fps"),
                        )
                    },
                    fpsOptions.indexOf(fpsTarget),
                    { onFpsTarget(fpsOptions[it]) },
                    fill = true,
                )
            }
        }
        val biasPicker = @Composable { modifier: Modifier ->
            Labelled(
                "Bias",
                modifier,
            ) {
                PSegmented(
                    AutoTdpBias.entries.map {
                        Seg(
                            it.label,
                            // Watt caps are only shown in the side-by-side layout.
                            if (showWattCaps && !stacked) {
                                "${
                                    fmt0(
                                        AutoTuneController.powerCeilingW(it),
                                    )
                                } W"
                            } else {
                                // With no caption, each bias segment shows only its label.
                                null
                            },
                        )
                    },
                    AutoTdpBias.entries.indexOf(bias),
                    { onBias(AutoTdpBias.entries[it]) },
                    compact = false,
                    fill = true,
                )
            }
        }
        // Stacked, both pickers take the full width, with ROW_GAP between them, which matches the
        // reserved minimum height.
        if (stacked) {
            Column(
                verticalArrangement = Arrangement.spacedBy(ROW_GAP),
            ) {
                target(Modifier.fillMaxWidth())
                biasPicker(Modifier.fillMaxWidth())
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                // After the 22dp gap, the width is split 42/58, which gives the bias picker more
                // room for its watt captions.
                target(Modifier.weight(.42f))
                biasPicker(Modifier.weight(.58f))
            }
        }
    }
}

/**
 * A fixed-height row: the dim label keeps its natural width, and weight(1f) gives the control all
 * the remaining width.
 */
@Composable
private fun Labelled(
    label: String,
    modifier: Modifier,
    control: @Composable () -> Unit,
) = Row(
    modifier.height(CONTROL_HEIGHT),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(14.dp),
) {
    val s = LocalPulseStyle.current
    Text(label, style = bodyStyle(13.5.sp, s.inkDim), maxLines = 1)
    Box(Modifier.weight(1f)) { control() }
}
