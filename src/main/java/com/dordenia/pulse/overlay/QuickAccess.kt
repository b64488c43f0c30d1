/*
 * Builds the pad-driven Quick Access sheet, the edge handle that opens it, and the controller that
 * puts both on screen. The sheet rebuilds the rows of the current tab from a QuickAccessState
 * snapshot on every composition. Each row is a NavItem whose render, LEFT/RIGHT and ACTIVATE
 * callbacks turn input into a QuickAccessAction handed to QuickAccessActions.dispatch. The
 * controller implements that interface: it forwards each action to its own dispatch lambda and,
 * while the sheet is open, redraws so the sheet shows fresh state. The scope helpers decide
 * whether a mode, FPS target or refresh change belongs to the game or to the global settings.
 */
package com.dordenia.pulse.overlay

import android.view.KeyEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.key
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.AutoTdpBias
import com.dordenia.pulse.model.OverlayPreset
import com.dordenia.pulse.model.PerAppConfig
import com.dordenia.pulse.model.TilePlan
import com.dordenia.pulse.ui.theme.LocalPulseStyle
import com.dordenia.pulse.ui.theme.PulseTheme
import com.dordenia.pulse.ui.v2.PSegmented
import com.dordenia.pulse.ui.v2.Seg

/** What a Quick Access row does. */
sealed interface QuickAccessAction {
    data class SetMode(val mode: TilePlan.Mode) : QuickAccessAction
    data class SetFpsTarget(val fps: Int) : QuickAccessAction
    data class SetBias(val bias: AutoTdpBias) : QuickAccessAction
    data class SetRefreshRate(val hz: Int) : QuickAccessAction
    data class AdjustBrightness(val delta: Int) : QuickAccessAction
    data class AdjustVolume(val delta: Int) : QuickAccessAction
    data object ToggleOverlay : QuickAccessAction
    data class SetOverlayPreset(val preset: OverlayPreset) : QuickAccessAction
}

/** Which actions a game can keep as its own: the mode, the FPS target and the refresh rate. */
object QuickAccessPerApp {
    fun isPerAppAction(action: QuickAccessAction): Boolean =
        action is QuickAccessAction.SetMode || action is QuickAccessAction.SetFpsTarget || action is QuickAccessAction.SetRefreshRate
}

/** Whether a per-app action changes the global setting: when Quick Access is not scoped to the game. */
object QuickAccessScope {
    /**
     * An action is global unless per-game scope is on and the action is one of the three per-app
     * kinds. With scope on, SetFpsTarget gives false (it goes to the game) while SetBias gives
     * true.
     */
    fun routesGlobal(action: QuickAccessAction, perGameScope: Boolean): Boolean =
        !perGameScope || !QuickAccessPerApp.isPerAppAction(action)
}

/** What the sheet shows and offers; refreshed by the monitor. */
data class QuickAccessState(
    val settings: AppSettings,
    val game: String?,
    val config: PerAppConfig?,
    val fpsTargets: List<Int>,
    val panelRates: List<Int>,
    val refreshHz: Int?,
    val stats: OverlayStats,
)

/** The sheet's three tabs: power, display, overlay. */
private val TABS = listOf("Power", "Display", "Overlay")

/**
 * The Quick Access sheet over the game: tabs of rows, each row a [NavItem] the pad moves through
 * ([QuickAccessNav]); every change is handed to [actions].
 */
@Composable
fun QuickAccessSheet(state: QuickAccessState, actions: QuickAccessActions, onClose: () -> Unit) {
    val s = LocalPulseStyle.current
    /**
     * The tab reopens where the last sheet left it, read from QuickAccessMemory, while the
     * selected row always starts at 0.
     */
    var tab by remember { mutableIntStateOf(QuickAccessMemory.lastTab) }
    var item by remember { mutableIntStateOf(0) }
    val items = tabItems(tab, state, actions)
    /**
     * The row index is passed through clampItem on every composition, because the row count
     * differs between tabs and can change with the state.
     */
    item = QuickAccessNav.clampItem(item, items.size)
    val focus = remember { FocusRequester() }
    /**
     * Focus is requested once so that pad keys reach onKeyEvent; any exception from the request is
     * dropped.
     */
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Column(
        Modifier.width(360.dp).clip(s.cardShape).background(QaColors.Surface).border(1.dp, QaColors.Outline, s.cardShape)
            .focusRequester(focus).focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown is handled, so each press acts once. B and BACK close the sheet and
                // consume the key, while unmapped keys return false and pass on.
                val intent = when (e.key.nativeKeyCode) {
                    KeyEvent.KEYCODE_BUTTON_L1 -> QuickAccessNavIntent.TAB_PREV
                    KeyEvent.KEYCODE_BUTTON_R1 -> QuickAccessNavIntent.TAB_NEXT
                    KeyEvent.KEYCODE_DPAD_UP -> QuickAccessNavIntent.UP
                    KeyEvent.KEYCODE_DPAD_DOWN -> QuickAccessNavIntent.DOWN
                    KeyEvent.KEYCODE_DPAD_LEFT -> QuickAccessNavIntent.LEFT
                    KeyEvent.KEYCODE_DPAD_RIGHT -> QuickAccessNavIntent.RIGHT
                    KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> QuickAccessNavIntent.ACTIVATE
                    KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK -> { onClose(); return@onKeyEvent true }
                    else -> return@onKeyEvent false
                }
                // A tab change stores the tab and resets the row to 0. LEFT, RIGHT and ACTIVATE
                // call the focused row's handler only if that row has one. Every mapped key is
                // consumed.
                when (intent) {
                    QuickAccessNavIntent.TAB_PREV, QuickAccessNavIntent.TAB_NEXT -> {
                        tab = QuickAccessNav.moveTab(tab, if (intent == QuickAccessNavIntent.TAB_NEXT) 1 else -1, TABS.size)
                        QuickAccessMemory.lastTab = tab
                        item = 0
                    }
                    QuickAccessNavIntent.UP -> item = QuickAccessNav.moveItem(item, -1, items.size)
                    QuickAccessNavIntent.DOWN -> item = QuickAccessNav.moveItem(item, 1, items.size)
                    QuickAccessNavIntent.LEFT -> items.getOrNull(item)?.onLeft?.invoke()
                    QuickAccessNavIntent.RIGHT -> items.getOrNull(item)?.onRight?.invoke()
                    QuickAccessNavIntent.ACTIVATE -> items.getOrNull(item)?.onActivate?.invoke()
                }
                true
            }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tapping the tab bar does the same as L1/R1: it stores the tab and resets the row to 0.
        PSegmented(TABS.map { Seg(it) }, tab, { tab = it; QuickAccessMemory.lastTab = it; item = 0 }, fill = true, height = 36.dp)
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items.forEachIndexed { i, nav -> QaFocusRow(i == item) { nav.render(i == item) } }
        }
        Text(state.game?.let { "For $it" } ?: "No game in front", style = osdMeta(11.sp, QaColors.Muted))
    }
}

/**
 * Takes the index of current (0 when absent), adds delta, and wraps with a double modulo so
 * negative steps wrap too. With [30, 40, 60] and current 30, delta -1 gives (-1 % 3 + 3) % 3 = 2,
 * which is 60. With current 45, absent, delta +1 gives 40. An empty list gives null, so nothing is
 * dispatched.
 */
private fun <T> cycle(options: List<T>, current: T?, delta: Int): T? =
    options.takeIf { it.isNotEmpty() }?.let { it[((it.indexOf(current).coerceAtLeast(0) + delta) % it.size + it.size) % it.size] }

/** A segmented row over [options]: a tap, LEFT or RIGHT picks one and dispatches [action] for it. */
private fun <T> segmentedItem(
    label: String, options: List<T>, current: T?, text: (T) -> String, actions: QuickAccessActions, action: (T) -> QuickAccessAction,
): NavItem = NavItem(
    render = { QaSegmentedRow(label, options.map(text), options.indexOf(current)) { actions.dispatch(action(options[it])) } },
    onLeft = { cycle(options, current, -1)?.let { actions.dispatch(action(it)) } },
    onRight = { cycle(options, current, 1)?.let { actions.dispatch(action(it)) } },
    holdsSelection = true,
)

/** The rows of one tab. */
private fun tabItems(tab: Int, state: QuickAccessState, actions: QuickAccessActions): List<NavItem> {
    val st = state.settings
    return when (tab) {
        0 -> {
            // The game's binding decides the highlighted mode: AutoTDP, or a tier mapped through
            // TilePlan.Mode.of. Any other binding makes tierFromBinding return null, and that
            // case, like having no config, falls back to TilePlan.current of the global settings.
            val current = state.config?.binding?.let { b ->
                if (PerAppConfig.isAutoTdp(b)) TilePlan.Mode.AUTO_TDP else PerAppConfig.tierFromBinding(b)?.let { TilePlan.Mode.of(it) }
            } ?: TilePlan.current(st)
            // One row per mode. A mode with no tier gets the learning subtitle, and both a tap and
            // ACTIVATE dispatch SetMode.
            val modes = TilePlan.Mode.entries.map { m ->
                NavItem(
                    render = { QaModeRow(TilePlan.modeText(m, st.autoTdpFpsTarget), if (m.tier == null) "Learns the least power for the target" else "", m == current) { actions.dispatch(QuickAccessAction.SetMode(m)) } },
                    onActivate = { actions.dispatch(QuickAccessAction.SetMode(m)) },
                )
            }
            // The game's own target wins over the global AutoTDP target. A target missing from
            // fpsTargets gives index -1, so no segment is lit and LEFT/RIGHT start cycling from
            // the first option.
            val target = state.config?.fpsTarget ?: st.autoTdpFpsTarget
            modes + segmentedItem("Target", state.fpsTargets, target, { "$it" }, actions, QuickAccessAction::SetFpsTarget) +
                segmentedItem("Bias", AutoTdpBias.entries, st.autoTdpBias, { it.label }, actions, QuickAccessAction::SetBias)
        }
        // Display tab: refresh rate as segments, then brightness and volume steppers that move by
        // STEP percent. An unknown level shows a dash.
        1 -> listOf(
            segmentedItem("Refresh", state.panelRates, state.refreshHz, { "$it Hz" }, actions, QuickAccessAction::SetRefreshRate),
            NavItem(
                render = { QaStepperRow("Brightness", state.stats.brightnessPercent?.let { "$it %" } ?: "—") { actions.dispatch(QuickAccessAction.AdjustBrightness(it * STEP)) } },
                onLeft = { actions.dispatch(QuickAccessAction.AdjustBrightness(-STEP)) },
                onRight = { actions.dispatch(QuickAccessAction.AdjustBrightness(STEP)) },
                holdsSelection = true,
            ),
            NavItem(
                render = { QaStepperRow("Volume", state.stats.volumePercent?.let { "$it %" } ?: "—") { actions.dispatch(QuickAccessAction.AdjustVolume(it * STEP)) } },
                onLeft = { actions.dispatch(QuickAccessAction.AdjustVolume(-STEP)) },
                onRight = { actions.dispatch(QuickAccessAction.AdjustVolume(STEP)) },
                holdsSelection = true,
            ),
        )
        else -> listOf(
            NavItem(
                render = { QaToggleRow("Overlay", st.overlayEnabled) { actions.dispatch(QuickAccessAction.ToggleOverlay) } },
                onActivate = { actions.dispatch(QuickAccessAction.ToggleOverlay) },
            ),
            segmentedItem("Layout", OverlayPreset.entries, st.overlayPreset, { it.label }, actions, QuickAccessAction::SetOverlayPreset),
        )
    }
}

/** Brightness and volume move in steps of this many percent. */
private const val STEP = 10

/** The handle at the screen's edge that opens the sheet with a tap. */
@Composable
fun QuickAccessHandle(onOpen: () -> Unit) {
    val s = LocalPulseStyle.current
    Canvas(Modifier.size(18.dp, 64.dp).clickable(onClick = onOpen)) {
        // The crimson flag is checked before eclipse, so a style with both draws the crimson
        // handle. Neither flag draws an 80 %-alpha accent rectangle.
        when {
            s.crimson -> drawCrimsonHandle()
            s.eclipse -> drawEclipseHandle(s.accentBright)
            else -> drawRoundRect(s.accent.copy(alpha = 0.8f))
        }
    }
}

/**
 * The Quick Access controller: shows the sheet (from the combo or the handle) and the handle, in
 * the stored theme. [present] puts windows on screen; [dispatch] carries out an action.
 */
class QuickAccessController(
    private val windows: OverlayWindows,
    private val present: (suspend () -> Unit) -> Unit,
    private val stateOf: suspend () -> QuickAccessState,
    private val dispatch: (QuickAccessAction) -> Unit,
) : QuickAccessActions {
    @Volatile private var settings: AppSettings? = null
    @Volatile var open = false
        private set

    /**
     * The sheet is redrawn after an action only while it is open. A closed sheet stays untouched
     * apart from the handle.
     */
    override fun dispatch(action: QuickAccessAction) {
        dispatch.invoke(action)
        if (open) refresh()
    }

    /** Opens the sheet, or closes it. */
    fun toggle() {
        // toggle also serves as the sheet's close callback and the handle's tap, so both paths
        // flip the same flag.
        open = !open
        refresh()
    }

    /** The latest settings: the handle follows them. */
    fun updateSettings(settings: AppSettings) {
        this.settings = settings
        refresh()
    }

    /** Redraws the sheet and the handle from the current state. */
    fun refresh() = present {
        // Nothing is drawn until updateSettings has run once. The settings are read when the block
        // runs, so the latest ones apply.
        val st = settings ?: return@present
        if (open && st.quickAccessEnabled) {
            val state = stateOf()
            // The sheet sits at a fixed 40, 40, and a repeated show only replaces its content. It
            // receives this controller as its actions and toggle as onClose.
            windows.show(SHEET, 40, 40, touchable = true) {
                PulseTheme(state.settings) { QuickAccessSheet(state, this, ::toggle) }
            }
        } else {
            windows.remove(SHEET)
            // When Quick Access is disabled, open is forced false so that enabling it later does
            // not bring back an open sheet.
            if (!st.quickAccessEnabled) open = false
        }
        // The handle needs both Quick Access and the handle setting enabled, and the sheet closed,
        // so the sheet and the handle never show together. The handle is themed from the stored
        // settings, the sheet from its state snapshot.
        if (st.quickAccessEnabled && st.quickAccessShowHandle && !open) {
            windows.show(HANDLE, 0, 240, touchable = true) { PulseTheme(st) { QuickAccessHandle(::toggle) } }
        } else {
            windows.remove(HANDLE)
        }
    }

    companion object {
        /**
         * Window keys in OverlayWindows; both windows of the controller share one OverlayWindows
         * instance.
         */
        const val SHEET = "qa_sheet"
        const val HANDLE = "qa_handle"
    }
}
