package com.dordenia.pulse

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.quicksettings.TileService
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dordenia.pulse.appwatch.ForegroundAppMonitorService
import com.dordenia.pulse.data.AutoTuneController
import com.dordenia.pulse.data.BackgroundErrors
import com.dordenia.pulse.model.PerAppConfig
import com.dordenia.pulse.model.TilePlan
import com.dordenia.pulse.ui.theme.PulseTheme
import com.dordenia.pulse.ui.v2.AdaptiveUiScale
import com.dordenia.pulse.ui.v2.TilePanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The Quick-Settings strip panel. It sets the **global** AutoTDP mode, FPS target and bias, and shows
 * one short-lived note on the outcome of the latest pick. The [MainActivity] home opens from here.
 */
class TileControlActivity : ComponentActivity() {

    private val container by lazy { AppContainer(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Render behind the system bars.
        enableEdgeToEdge()

        // The tile's preferences action takes the user to the full app instead of the panel.
        if (intent?.action == TileService.ACTION_QS_TILE_PREFERENCES) {
            openFullApp()
            return
        }

        setContent {
            // Nothing is drawn until the first settings value arrives, so the panel never shows
            // defaults in place of stored values.
            val settings = container.settingsStorage.settings
                .collectAsStateWithLifecycle(initialValue = null).value
                ?: return@setContent

            // FPS target options are read off the main thread, once.
            var fpsOptions by remember { mutableStateOf<List<Int>>(emptyList()) }
            LaunchedEffect(Unit) {
                // Until this completes the target list is empty.
                fpsOptions = withContext(Dispatchers.IO) {
                    PerAppConfig.fpsTargetsFor(
                        container.repository.socModel(),
                        container.refreshRateController.effectivePanelRates(),
                    )
                }
            }

            // An optimistic pick, shown until the stored state catches up.
            val pending = remember { mutableStateOf<TilePlan.Mode?>(null) }
            // Mode picks still being committed.
            val settling = remember { mutableIntStateOf(0) }
            // Mode derived from stored settings; it is what the panel falls back to once no
            // optimistic pick is held.
            val saved = TilePlan.current(settings)
            val note = remember { mutableStateOf<String?>(null) }
            // Keyed on the note itself, so a new note restarts the timer and each note gets the
            // full NOTE_MS.
            LaunchedEffect(note.value) {
                if (note.value != null) { delay(NOTE_MS); note.value = null }
            }
            // Drop the optimistic pick once the real state covers it and no mode pick is still settling.
            LaunchedEffect(saved, settling.intValue) {
                // A counter rather than a flag: with two mode picks in flight, the first one
                // settling must not clear the optimistic pick while the second is still pending.
                if (settling.intValue == 0 && saved == pending.value) pending.value = null
            }
            val showWattCaps = remember {
                // Computed once per composition lifetime; the SoC model does not change while the
                // panel is open.
                AutoTuneController.appliesOdinPowerTuning(container.repository.socModel())
            }

            PulseTheme(settings) {
                AdaptiveUiScale {
                    TilePanel(
                        mode = pending.value ?: saved,
                        fpsTarget = settings.autoTdpFpsTarget,
                        fpsOptions = fpsOptions,
                        bias = settings.autoTdpBias,
                        showWattCaps = showWattCaps,
                        note = note.value,
                        onMode = { mode ->
                            if (mode == TilePlan.Mode.AUTO_TDP &&
                                !ForegroundAppMonitorService.hasUsageAccess(this@TileControlActivity)
                            ) {
                                // Usage access is needed before AutoTDP can follow the foreground
                                // app, so the pick is refused here and the user is sent to the
                                // full app instead.
                                toast("AutoTDP needs Usage access. Turn AutoTDP on in PULSE to allow it.")
                                openFullApp()
                            } else {
                                // Shown at once so the panel reacts to the tap before the stored
                                // settings emit the new mode.
                                pending.value = mode
                                // Incremented before the launch so the effect above cannot see
                                // zero between the tap and the commit.
                                settling.intValue++
                                pick({ ForegroundAppMonitorService.setGlobalMode(it, mode) }) { outcome ->
                                    settling.intValue--
                                    if (outcome == TilePlan.Outcome.FAILED) pending.value = null
                                    // The note uses the FPS target from the settings captured when
                                    // this pick was made, not any value stored since.
                                    note.value = TilePlan.note(mode, outcome, settings.autoTdpFpsTarget)
                                }
                            }
                        },
                        onFpsTarget = { fps ->
                            pick({ ForegroundAppMonitorService.setGlobalFpsTarget(it, fps) }) {
                                note.value = TilePlan.targetNote(fps, it)
                            }
                        },
                        onBias = { bias ->
                            pick({ ForegroundAppMonitorService.setGlobalBias(it, bias) }) {
                                note.value = TilePlan.biasNote(bias, it)
                            }
                        },
                        onOpenApp = ::openFullApp,
                        onDismiss = ::close,
                    )
                }
            }
        }
    }

    /**
     * Commits one pick in the process scope, so the write outlives this screen, then reports the
     * result on the main thread. Picks run one at a time.
     */
    private fun <T> pick(apply: suspend (Context) -> T, onSettled: (T) -> Unit) {
        val ctx = applicationContext
        // PICK_SCOPE is not tied to this activity, so a pick started just before the panel closes
        // still commits; only the result callback touches screen state.
        PICK_SCOPE.launch {
            // The lock serialises picks across every panel instance, so two quick taps apply in
            // the order they were made rather than racing on the global settings.
            PICK_LOCK.withLock {
                val result = apply(ctx)
                // Compose state is updated on the main thread; the callback still runs while the
                // lock is held, so the next pick waits for this result to be shown.
                withContext(Dispatchers.Main) {
                    onSettled(result)
                }
            }
        }
    }

    private fun toast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }

    private fun openFullApp() {
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
        )
        // Closing also removes the panel's task, so back from the full app does not return to a
        // stale panel.
        close()
    }

    private fun close() {
        finishAndRemoveTask()
    }

    // Adopt the new intent and honour a preferences action delivered to a running panel.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the latest delivery for any later read.
        setIntent(intent)
        if (intent.action == TileService.ACTION_QS_TILE_PREFERENCES) openFullApp()
    }

    // Tell the monitor service while the panel is showing, and on which display.
    override fun onResume() {
        super.onResume()
        // Display may be null when the window is not attached, so a null id is passed through as
        // is.
        ForegroundAppMonitorService.tilePanelShown(display?.displayId)
    }

    override fun onPause() {
        super.onPause()
        ForegroundAppMonitorService.tilePanelGone()
    }

    override fun onStop() {
        super.onStop()
        // Only finish on a real stop, not a configuration change.
        if (!isChangingConfigurations) close()
    }

    companion object {
        private const val TAG = "PerformanceTile"

        // How long a note stays on screen.
        private const val NOTE_MS = 4_000L

        /** Runs picks off the main thread; survives the panel closing. */
        private val PICK_SCOPE = CoroutineScope(
            SupervisorJob() + Dispatchers.IO + BackgroundErrors.handler(TAG),
        )

        /** One pick commits at a time. */
        private val PICK_LOCK = Mutex()

        /** Action that opens this panel. */
        private const val ACTION_OPEN_PANEL = "com.dordenia.pulse.action.OPEN_TILE_DIALOG"

        fun createPanelIntent(context: Context): Intent {
            return Intent(context, TileControlActivity::class.java).apply {
                action = ACTION_OPEN_PANEL
                // A new task is needed when starting from a non-activity context such as the tile
                // service.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

}
