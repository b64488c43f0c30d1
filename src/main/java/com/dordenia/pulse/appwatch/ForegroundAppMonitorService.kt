/*
 * Runs as a sticky foreground service whose loop, about once a second, reads the settings and
 * per-app configs and keeps the fan and lights in their stored modes. It then finds the app in
 * front and, when that changes, calls switchTo to capture, set or put back clocks, FPS cap,
 * refresh rate and fan mode. Each poll also drives the AutoTDP controller, the stats overlay and a
 * self-check that logs state and records anomalies. Root-held state arms a watchdog through files
 * under the deadman directory, fed by a heartbeat each poll. The companion lets other callers set
 * global modes and read the running instance.
 */
package com.dordenia.pulse.appwatch

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.Process
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.dordenia.pulse.AppContainer
import com.dordenia.pulse.R
import com.dordenia.pulse.data.BackgroundErrors
import com.dordenia.pulse.data.BatteryReader
import com.dordenia.pulse.data.FanController
import com.dordenia.pulse.data.FanCurveController
import com.dordenia.pulse.data.RgbController
import com.dordenia.pulse.model.FanAction
import com.dordenia.pulse.model.FanArbiter
import com.dordenia.pulse.model.RgbMode
import com.dordenia.pulse.data.FrameLimiter
import com.dordenia.pulse.data.PulseLog
import com.dordenia.pulse.data.PulseRootHealth
import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.AutoTdpBias
import com.dordenia.pulse.model.ChainTransition
import com.dordenia.pulse.model.Deadman
import com.dordenia.pulse.model.DeviceProfiles
import com.dordenia.pulse.model.FloorPlan
import com.dordenia.pulse.model.FpsEnforcementPlan
import com.dordenia.pulse.model.PanelPause
import com.dordenia.pulse.model.PerAppConfig
import com.dordenia.pulse.model.PerAppRestoreState
import com.dordenia.pulse.model.ProfileStateResolver
import com.dordenia.pulse.model.SnapshotFanRestore
import com.dordenia.pulse.model.SwitchBanner
import com.dordenia.pulse.model.TilePlan
import com.dordenia.pulse.overlay.OverlayWindows
import com.dordenia.pulse.overlay.ProfileLabel
import com.dordenia.pulse.overlay.SwitchBannerCard
import com.dordenia.pulse.root.RootSupport
import com.dordenia.pulse.ui.readFanDutyPercent
import com.dordenia.pulse.ui.InstalledGames
import com.dordenia.pulse.ui.theme.PulseTheme
import android.app.PendingIntent
import android.media.AudioManager
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.dordenia.pulse.model.BannerPlacement
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.dordenia.pulse.data.FpsReader
import com.dordenia.pulse.data.TelemetryReader
import com.dordenia.pulse.data.TelemetrySnapshot
import com.dordenia.pulse.data.AutoTuneController
import com.dordenia.pulse.model.EfficiencyBaseline
import com.dordenia.pulse.model.DiagDeviceContext
import com.dordenia.pulse.model.DiagLive
import com.dordenia.pulse.model.DiagnosticsEmitPolicy
import com.dordenia.pulse.model.DiagnosticsSnapshot
import com.dordenia.pulse.model.SelfDiagnostics
import com.dordenia.pulse.model.SnapshotCaps
import com.dordenia.pulse.model.SavedValueMigration
import com.dordenia.pulse.data.LatestAnomalyStore
import com.dordenia.pulse.data.PulseStoreHealth
import com.dordenia.pulse.overlay.AutoTdpReadout
import com.dordenia.pulse.overlay.ClusterReadout
import com.dordenia.pulse.model.OverlayPreset
import com.dordenia.pulse.overlay.OsdGate
import com.dordenia.pulse.overlay.OverlayBody
import com.dordenia.pulse.overlay.OverlayConfig
import com.dordenia.pulse.overlay.OverlayConfigSync
import com.dordenia.pulse.overlay.OverlayStats
import com.dordenia.pulse.overlay.QuickAccessAction
import com.dordenia.pulse.overlay.QuickAccessController
import com.dordenia.pulse.overlay.QuickAccessDispatch
import com.dordenia.pulse.overlay.QuickAccessState
import com.dordenia.pulse.overlay.TimeLeftTracker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlin.math.roundToInt
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's engine: a foreground service that follows the app in front (Usage access, else the
 * privileged `dumpsys` read of display 0) and, on each switch, applies the game's own setup — its
 * bound tier or setup, FPS cap, refresh rate and fan mode — and restores what was there before
 * once no game with a setup is in front. While it holds the device, a root watchdog ([Deadman])
 * hands the device back if the app dies or freezes.
 */
class ForegroundAppMonitorService : Service() {
    /**
     * A container of the service's own, built on first use.
     */
    val container by lazy { AppContainer(this) }
    /**
     * A supervisor job, so one failed child such as a feed or a banner timer does not cancel the
     * others. Uncaught errors go to the BackgroundErrors handler under TAG, and work runs on the
     * IO dispatcher unless it switches to Main.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + BackgroundErrors.handler(TAG))
    private val fanController = FanController()
    /**
     * The poll loop, and the settings and migration jobs below; all are cancelled in onDestroy.
     */
    private var loop: Job? = null
    private val feeds = mutableListOf<Job>()
    /**
     * Set in onCreate, before any feed or poll that uses it starts.
     */
    internal lateinit var windows: OverlayWindows

    /** The game in front (a non-neutral package), when the engine knows it. */
    @Volatile var foregroundPackage: String? = null
        private set

    /** The config applied for the game in front. */
    private var activeConfig: PerAppConfig? = null

    /** What to put back once no game with a setup is in front. */
    private var restore: PerAppRestoreState? = null
    /**
     * Fan mode and peak refresh rate read before the first config that set them. They are put back
     * and cleared when ChainTransition's plan restores them, and are null while nothing is
     * captured.
     */
    private var snapshotFan: Int? = null
    private var snapshotRefresh: Int? = null

    /** The package whose FPS cap is set, and the cap. */
    private var cappedPackage: String? = null
    /**
     * The cap last sent, which FrameLimiter.needsSend compares against before sending.
     */
    private var sentCap: Int? = null
    /**
     * Whether the watchdog was launched and is taken as alive; cleared when it fired or was
     * disarmed.
     */
    private var deadmanArmed = false
    /**
     * Created on first use; holds the watchdog's scripts and its armed, heartbeat and restore
     * files.
     */
    private val deadmanDir by lazy { File(filesDir, "deadman").apply { mkdirs() } }

    /**
     * Started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // startForeground comes first, because a service started through startForegroundService
        // has to enter the foreground promptly.
        startForeground(NOTIFICATION_ID, notification("Watching the game in front"))
        windows = OverlayWindows(this)
        // Published for the companion's helpers, which read the game in front and its config from
        // it.
        running = this
        feeds += scope.launch {
            // Each emission also refreshes latestSettings, which qaComboActionAllowed reads from
            // other threads.
            container.settingsStorage.settings.onEach { latestSettings = it }
                .collect(ForegroundAppMonitorServiceSettingsFeedCollector(this@ForegroundAppMonitorService))
        }
        feeds += scope.launch {
            // The combo is null unless Quick Access is on. distinctUntilChanged skips repeats, and
            // collectLatest cancels the previous setup when the value changes. A stored 'a,,b'
            // gives the set {a, b}.
            container.settingsStorage.settings.onEach { latestSettings = it }.map { it.quickAccessCombo?.takeIf { _ -> it.quickAccessEnabled } }
                .distinctUntilChanged()
                .collectLatest { combo -> combo?.let { ensureComboWatcher(it.split(',').filter(String::isNotBlank).toSet()) } }
        }
        // Runs once per service start, alongside the feeds.
        feeds += scope.launch { migrateSavedValues() }
        loop = scope.launch {
            while (isActive) {
                // A failed tick is logged and the loop goes on. The next poll starts POLL_MS after
                // the last one ends, so the period is one second plus the tick's own time.
                runCatching { tick() }.onFailure { PulseLog.e(TAG, "tick failed", it) }
                delay(POLL_MS)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's lock action flips whether the overlay takes touches; the next
        // driveOsd sees the change and re-adds the window.
        if (intent?.action == ACTION_TOGGLE_LOCK) {
            osdLocked = !osdLocked
            showLockNotification(osdLocked)
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared first, so the companion stops reporting this instance while it shuts down.
        running = null
        loop?.cancel()
        feeds.forEach { it.cancel() }
        windows.removeAll()
        // Hand the device back before going: the watchdog is not needed for an orderly stop.
        scope.launch {
            // switchTo with no game and no configs clears any FPS cap and puts back the clocks
            // held in restore, with ChainTransition's plan deciding the fan and refresh restores.
            // A failure there still lets the fan loop stop and the watchdog be disarmed.
            runCatching { switchTo(null, container.settingsStorage.settings.first(), emptyList()) }
            if (customFanRunning) fanCurve.stop()
            disarmDeadman()
        }.invokeOnCompletion { scope.cancel() }
        super.onDestroy()
    }

    /** Per-game FPS targets and rates the panel no longer offers are moved to ones it does ([SavedValueMigration]). */
    private suspend fun migrateSavedValues() {
        val storage = container.perAppConfigStorage
        // Only configs the migration reports changed are written back, each by upsert.
        val rates = container.refreshRateController.effectivePanelRates()
        val fpsGrid = PerAppConfig.fpsTargetsFor(container.repository.socModel(), rates)
        val result = SavedValueMigration.migrateConfigs(storage.configs.first(), fpsGrid, rates)
        result.changed.forEach { storage.upsert(it) }
        result.notes.forEach { PulseLog.i(TAG, "saved value moved: $it") }
    }

    /** One poll: who is in front, and the switch when it changed. */
    private suspend fun tick() {
        // The watchdog fired while PULSE lived on: it is disarmed, and the next switch applies the game's setup again.
        if (Deadman.armState(deadmanArmed, File(deadmanDir, "deadman_armed").exists()) == Deadman.ArmState.FIRED_WHILE_ALIVE) {
            // Dropping cappedPackage and sentCap lets the cap be sent afresh, and a null
            // foregroundPackage makes the next poll see a change and call switchTo.
            PulseLog.w(TAG, "deadman fired while alive: ${RootSupport.runRootCommand(Deadman.CONSUME_FIRED_CMD)?.trim()}")
            deadmanArmed = false
            cappedPackage = null
            sentCap = null
            foregroundPackage = null
        }
        // The heartbeat comes before the panel-pause check, so a pause never starves the watchdog.
        heartbeat()
        // Cleared each poll so the self-check never reuses an older reading; only readOsdStats
        // sets it.
        tickTelemetry = null
        // While PanelPause reports active, the rest of the poll is skipped, including the fan, the
        // lights and the switch.
        if (panelPause.active(System.currentTimeMillis())) return
        val settings = container.settingsStorage.settings.first()
        // With per-app profiles off, configs is empty and every game switches as if it had no
        // setup.
        val configs = if (container.perAppConfigStorage.enabled.first()) container.perAppConfigStorage.configs.first() else emptyList()
        // Fan and lights run each poll before the foreground read, so they keep going even when no
        // app in front can be read.
        superviseFan(settings)
        driveLights(settings)
        // No readable app in front ends the poll, and the last switch stays applied.
        val top = readForeground() ?: return
        // A neutral package (home apps, input methods, System UI, this app and the others
        // ForegroundClassifier picks) counts as no game.
        val game = top.takeUnless { isNeutral(it) }
        // foregroundPackage changes only after switchTo, which reads the old value as the previous
        // game.
        if (game != foregroundPackage) {
            switchTo(game, settings, configs)
            foregroundPackage = game
        }
        driveAutoTdp(game, settings)
        // osdTarget keeps the last game while a neutral app is in front, so the overlay is decided
        // for the game under it.
        if (game != null) osdTarget = game
        driveOsd(settings, configs, foregroundNeutral = game == null)
        selfCheck(top, game, settings)
    }

    // The self-check: a line of state for the detailed log when it changed, and the anomalies
    // [SelfDiagnostics] raises or clears, the latest kept for Diagnostics & About.

    private val diagEmit = DiagnosticsEmitPolicy()
    private var diag: Pair<DiagDeviceContext, SelfDiagnostics>? = null
    private var diagTick = 0L
    private var diagAtMs = 0L

    private suspend fun selfCheck(top: String, game: String?, settings: AppSettings) {
        val now = System.currentTimeMillis()
        // Throttled to AutoTuneController.TICK_MS, so the check runs at most that often whatever
        // the poll rate.
        if (now - diagAtMs < AutoTuneController.TICK_MS) return
        diagAtMs = now
        val ctx = DiagDeviceContext(DeviceProfiles.hasDualInternalDisplays(Build.MODEL), qaComboActionAllowed, FanController.customFanAvailable())
        // The rules object is kept while the device context stays the same, so the state it
        // carries between ticks survives; a new context starts a fresh one.
        val rules = diag?.takeIf { it.first == ctx }?.second ?: SelfDiagnostics(ctx).also { diag = ctx to it }
        // The overlay's reading of this tick, when it took one: a second read would shorten the load window.
        val t = tickTelemetry ?: telemetry.read()
        val session = autoTune.session
        val step = autoTune.lastStep
        val gpu = autoTune.policies.firstOrNull { it.isGpu }
        // Without a session caps is empty, and all() on an empty map is true, which is why walled
        // also needs a session.
        val caps = if (session != null) autoTune.caps else emptyMap()
        // -1 marks a number that could not be read and '-' an unknown text; bn is always '-' and
        // stalled always 0 here.
        val snapshot = DiagnosticsSnapshot(
            pkg = top, neutral = game == null,
            mode = if (session != null) ProfileLabel.AUTO_TDP else activeConfig?.binding ?: settings.activeTierLabel,
            autoOn = session != null, tgt = session?.targetFps ?: 0,
            fps = step?.fps ?: 0f, jank = step?.late ?: 0, act = step?.action ?: "-", bn = "-",
            parked = autoTune.parkedCores.isNotEmpty(), walled = session != null && caps.values.all { it == 100 }, stalled = 0,
            caps = caps.entries.joinToString(",") { "${it.key}:${it.value}" }, capRead = step?.capRead.orEmpty(),
            cT = t.cpuTempC ?: -1, gT = t.gpuTempC ?: -1, drawW = t.batteryDrawW ?: -1f,
            cpuB = t.cpuLoadPercent ?: -1, cpuPk = t.coreLoads.maxOrNull() ?: -1, gpuB = t.gpuLoadPercent ?: -1,
            gpuMhz = t.gpuFreqMhz ?: -1, gcap = gpu?.takeIf { session != null }?.let { autoTune.capsKhz()[it.id]?.div(1000) } ?: -1,
            fanMode = liveFanMode ?: -1, fanManaged = settings.managedFanMode != null, fanCustom = customFanRunning,
            fanDuty = readFanDutyPercent() ?: -1,
            rrReq = activeConfig?.refreshRateHz ?: 0, rrApplied = container.refreshRateController.readPeak() ?: 0,
            dualPanel = ctx.dualPanel, combo = ctx.comboEnabled, rgb = settings.rgbMode.name,
            screenOn = getSystemService(PowerManager::class.java)?.isInteractive != false, storeOk = !PulseStoreHealth.corrupted,
        )
        // The state line is logged only when DiagnosticsEmitPolicy lets it through.
        if (diagEmit.shouldEmit(snapshot)) PulseLog.i(DIAG_TAG, snapshot.serialize())
        // Read and cleared in one step, so each regression is reported at most once.
        val regression = autoTune.regression.also { autoTune.regression = null }
        val live = DiagLive(
            capStomp = step?.stomp != null, capStompEvidence = step?.stomp.orEmpty(),
            rootFail = PulseRootHealth.consecutiveFailures > 0, rootFailCount = PulseRootHealth.consecutiveFailures,
            efficiencyReg = regression != null, efficiencyRegEvidence = regression.orEmpty(),
        )
        // diagTick counts self-checks, not polls; each emitted anomaly is logged as a warning and
        // recorded in LatestAnomalyStore.
        rules.tick(snapshot, live, diagTick++).forEach { emit ->
            PulseLog.w(DIAG_TAG, emit.line())
            LatestAnomalyStore.record(this, emit)
        }
    }

    // The on-screen display: the stats window over the game, dragged and re-laid out while unlocked.

    @Volatile private var osdLocked = true
    private var osdTarget: String? = null
    /**
     * The config last pushed to the window; null forces the next show to push again.
     */
    private var osdPushed: OverlayConfig? = null
    /**
     * The lock state the shown window was added with.
     */
    private var osdShownLocked: Boolean? = null
    /**
     * Session tracking for the overlay: a new game resets the start time and the FPS reader.
     */
    private var sessionPackage: String? = null
    private var sessionStartMs = 0L
    private var fpsReader = FpsReader()
    private val telemetry by lazy { TelemetryReader(container.repository) }
    private val timeLeft = TimeLeftTracker()
    /**
     * Read by the overlay's composable; updated every poll while the overlay is shown.
     */
    private val osdStats = MutableStateFlow(OverlayStats())
    /** The telemetry the overlay read this tick, for the self-check. */
    private var tickTelemetry: TelemetrySnapshot? = null

    /** Shows, refreshes or hides the stats window as [OsdGate] decides. */
    private suspend fun driveOsd(settings: AppSettings, configs: List<PerAppConfig>, foregroundNeutral: Boolean) {
        val target = osdTarget
        // targetNeutral is false because osdTarget only takes non-neutral packages. The last
        // argument tells the gate whether profiled-only is set and the game has no config.
        val decision = OsdGate.decide(
            targetPkg = target,
            targetNeutral = false,
            enabled = settings.overlayEnabled,
            hasPermission = windows.canDraw(),
            foregroundNeutral = foregroundNeutral,
            unprofiledUnderProfiledOnly = settings.overlayProfiledOnly && configs.none { it.packageName == target },
        )
        // Hiding also drops osdPushed, so the next show pushes the full config.
        if (!decision.show || target == null) {
            osdPushed = null
            withContext(Dispatchers.Main) { windows.remove(OSD) }
            return
        }
        // Stats refresh on every shown poll, even when the window's config is unchanged.
        osdStats.value = readOsdStats(target, settings)
        val locked = osdLocked
        // toPush gives null when nothing changed since osdPushed; then a window already shown is
        // left alone and only the stats flow updates it.
        val config = OverlayConfigSync.toPush(osdPushed, OverlayConfig.fromSettings(settings, locked))
        if (config == null && windows.isShown(OSD)) return
        // If the window is gone while nothing changed, it is shown again with the current config.
        val shown = config ?: OverlayConfig.fromSettings(settings, locked)
        osdPushed = shown
        withContext(Dispatchers.Main) {
            // Touchability is fixed when the window is added, so a lock change adds it anew.
            if (osdShownLocked != locked) windows.remove(OSD)
            osdShownLocked = locked
            // Placed at the stored position, and touchable only while unlocked.
            windows.show(OSD, settings.overlayPosX, settings.overlayPosY, touchable = !locked) {
                PulseTheme(settings) { OsdWindow(shown, settings.overlayPreset) }
            }
        }
    }

    @androidx.compose.runtime.Composable
    private fun OsdWindow(config: OverlayConfig, preset: OverlayPreset) {
        val stats by osdStats.collectAsState()
        // Dragging is wired only while unlocked. Each step moves the window by the rounded pixel
        // delta, and only the final position is stored when the drag ends.
        val drag = if (config.locked) Modifier else Modifier.pointerInput(Unit) {
            detectDragGestures(
                onDragEnd = { windows.position(OSD)?.let { (x, y) -> scope.launch { persistOverlayPosition(x, y) } } },
            ) { change, delta ->
                change.consume()
                windows.position(OSD)?.let { (x, y) -> windows.move(OSD, x + delta.x.roundToInt(), y + delta.y.roundToInt()) }
            }
        }
        Box(drag) {
            // While unlocked, onLayout moves to the next preset, wrapping from the last to the
            // first.
            OverlayBody(stats, config, onLayout = if (config.locked) null else {
                { scope.launch { persistOverlayPreset(OverlayPreset.entries[(preset.ordinal + 1) % OverlayPreset.entries.size]) } }
            })
        }
    }

    private suspend fun readOsdStats(game: String, settings: AppSettings): OverlayStats {
        val now = System.currentTimeMillis()
        // A new game starts a new session: elapsed time and the FPS reader begin again.
        if (game != sessionPackage) {
            sessionPackage = game
            sessionStartMs = now
            fpsReader = FpsReader()
        }
        // Kept for the self-check on this poll.
        val t = telemetry.read().also { tickTelemetry = it }
        val draw = t.batteryDrawW
        val profiles = container.repository.state.first().profiles
        // The tracker gets the draw only while discharging, plus the poll interval in seconds:
        // POLL_MS / 1000 = 1.
        return OverlayStats(
            telemetry = t,
            fps = fpsReader.sample(game),
            sessionElapsedMs = now - sessionStartMs,
            socModel = container.repository.socModel(),
            profileLabel = ProfileLabel.resolve(autoTune.session != null, activeConfig?.binding, settings.activeTierLabel) { id -> profiles.firstOrNull { it.id == id }?.name },
            powerDrawW = draw,
            powerIsCharging = t.charging,
            minutesLeft = timeLeft.update(draw?.takeIf { t.isDischarging }, t.isDischarging, POLL_MS / 1000f, BatteryReader.capacityWh(), t.batteryPercent),
            brightnessPercent = brightnessPercent(),
            volumePercent = volumePercent(),
            autoTdp = buildAutoReadout(),
        )
    }

    // AutoTDP: the learning power controller for the game in front.

    private val autoTune by lazy { AutoTuneController(this, container.repository, container.settingsStorage) }
    /**
     * When the controller last started or ticked.
     */
    private var autoTickMs = 0L

    /** The AutoTDP session [game] calls for: its own AutoTDP binding, else the global default when it has none. */
    private fun autoSessionFor(game: String?, config: PerAppConfig?, settings: AppSettings): AutoTuneController.Session? =
        if (game != null && (PerAppConfig.isAutoTdp(config?.binding) || config?.binding == null && settings.autoTdpDefaultEnabled)) {
            // The game's own FPS target wins over the global one; the bias is always the global
            // one.
            AutoTuneController.Session(game, config?.fpsTarget ?: settings.autoTdpFpsTarget, settings.autoTdpBias)
        } else null

    /** Runs the controller while the game in front is on AutoTDP; a new target or bias starts a new session. */
    private suspend fun driveAutoTdp(game: String?, settings: AppSettings) {
        val want = autoSessionFor(game, activeConfig, settings)
        val now = System.currentTimeMillis()
        // Sessions are compared as values, so another game, target or bias differs: the old
        // session is stopped before the new one starts.
        if (want != autoTune.session) {
            autoTune.stop()
            want?.let { autoTune.start(it, settings.autoTdpAggressivePark) }
            autoTickMs = now
            // The watchdog is re-checked because parked cores are part of what it holds.
            updateDeadman(settings)
        } else if (want != null && now - autoTickMs >= AutoTuneController.TICK_MS) {
            autoTickMs = now
            val parked = autoTune.parkedCores
            autoTune.tick(now)
            // A change in parked cores rewrites the watchdog's restore script.
            if (parked != autoTune.parkedCores) updateDeadman(settings)
        }
    }

    /** The controller's state for the overlay's AutoTDP row. */
    private fun buildAutoReadout(): AutoTdpReadout? {
        val session = autoTune.session ?: return null
        val caps = autoTune.caps
        val khz = autoTune.capsKhz()
        val gpu = autoTune.policies.firstOrNull { it.isGpu }
        // Clusters follow the comparator's order; a missing cap shows as 100, and frequencies go
        // from kHz to MHz by integer division. learningPercent is sessions × 100 / MIN_SESSIONS,
        // capped at 100: if MIN_SESSIONS were 5, 3 sessions would give 60.
        return AutoTdpReadout(
            cpuClusters = autoTune.policies.filterNot { it.isGpu }.sortedWith(SelectableMaxDescendingComparator())
                .map { ClusterReadout(caps[it.id] ?: 100, khz[it.id]?.div(1000)) },
            gpuCapPercent = gpu?.let { caps[it.id] },
            gpuMhz = gpu?.let { khz[it.id]?.div(1000) },
            targetFps = session.targetFps,
            primeParked = autoTune.parkedCores.isNotEmpty(),
            learningPercent = (autoTune.baseline.sessions * 100 / EfficiencyBaseline.MIN_SESSIONS).coerceAtMost(100),
            learned = autoTune.baseline.armed(),
            note = autoTune.note,
            biasLabel = session.bias.label,
        )
    }

    // Quick Access: the sheet over the game, opened by the controller combo or the edge handle.

    @Volatile private var latestSettings: AppSettings? = null

    /** Whether a combo press may open Quick Access now. */
    internal val qaComboActionAllowed: Boolean
        get() = latestSettings?.let { it.quickAccessEnabled && !it.quickAccessCombo.isNullOrBlank() } == true

    /**
     * Built on first use over the same windows. Presenting runs on Main, state comes from
     * quickAccessState, and actions go to runQuickAccessAction on the service scope.
     */
    internal val quickAccess by lazy {
        QuickAccessController(
            windows,
            present = { block -> scope.launch(Dispatchers.Main) { block() } },
            stateOf = ::quickAccessState,
            dispatch = { action -> scope.launch { runQuickAccessAction(action) } },
        )
    }

    private suspend fun quickAccessState(): QuickAccessState {
        // Everything is read fresh on each call. The config is passed only when activeConfig
        // belongs to the game in front, and the stats copy re-reads brightness and volume.
        val settings = container.settingsStorage.settings.first()
        val rates = container.refreshRateController.effectivePanelRates()
        val game = foregroundPackage
        return QuickAccessState(
            settings = settings,
            game = game,
            config = activeConfig?.takeIf { it.packageName == game },
            fpsTargets = PerAppConfig.fpsTargetsFor(container.repository.socModel(), rates),
            panelRates = rates,
            refreshHz = container.refreshRateController.readPeak(),
            stats = osdStats.value.copy(brightnessPercent = brightnessPercent(), volumePercent = volumePercent()),
        )
    }

    /**
     * Carries out a Quick Access action: per-game actions edit (or create) the game's own setup
     * and take effect at once; the others change the global settings.
     */
    internal suspend fun applyQuickAccessAction(action: QuickAccessAction) {
        val settings = container.settingsStorage.settings.first()
        val game = foregroundPackage
        // The route depends on the action, the per-game scope setting, the game in front and which
        // package activeConfig is for.
        when (QuickAccessDispatch.route(action, settings.quickAccessPerGameScope, game, activeConfig?.packageName)) {
            QuickAccessDispatch.Route.NotPerApp, QuickAccessDispatch.Route.Global -> applyGlobally(action, settings)
            QuickAccessDispatch.Route.NoTarget -> PulseLog.i(TAG, "quick access: no game in front for $action")
            // These routes need a game in front: PerAppConfig(game!!) throws when there is none.
            QuickAccessDispatch.Route.LiveEdit, QuickAccessDispatch.Route.Bind -> {
                val storage = container.perAppConfigStorage
                // A game without a setup starts from a fresh config for its package.
                val own = storage.configs.first().firstOrNull { it.packageName == game } ?: PerAppConfig(game!!)
                // SetMode binds the mode's tier, or AutoTDP when it has none; other actions store
                // the config as it was.
                storage.upsert(
                    when (action) {
                        is QuickAccessAction.SetMode -> own.copy(binding = action.mode.tier?.let(PerAppConfig::tierBinding) ?: PerAppConfig.AUTO_TDP)
                        is QuickAccessAction.SetFpsTarget -> own.copy(fpsTarget = action.fps)
                        is QuickAccessAction.SetRefreshRate -> own.copy(refreshRateHz = action.hz)
                        else -> own
                    },
                )
                // With per-app profiles on, the switch runs again with the new configs so the edit
                // takes effect at once; otherwise it is only stored.
                if (storage.enabled.first()) switchTo(game, settings, storage.configs.first())
            }
        }
    }

    private suspend fun applyGlobally(action: QuickAccessAction, settings: AppSettings) {
        val storage = container.settingsStorage
        when (action) {
            is QuickAccessAction.SetMode -> setGlobalMode(this, action.mode)
            is QuickAccessAction.SetFpsTarget -> setGlobalFpsTarget(this, action.fps)
            is QuickAccessAction.SetBias -> setGlobalBias(this, action.bias)
            is QuickAccessAction.SetRefreshRate -> container.refreshRateController.setRate(action.hz)
            is QuickAccessAction.AdjustBrightness -> brightnessPercent()?.let { now ->
                val level = ((now + action.delta).coerceIn(0, 100) * MAX_BRIGHTNESS / 100f).roundToInt()
                // The percent is clamped to 0..100 and scaled to 0..255: at 50 % with a step of
                // +10, 60 × 255 / 100 = 153 is written. Nothing is written when the current level
                // cannot be read.
                RootSupport.runRootCommand("settings put system screen_brightness $level")
            }
            is QuickAccessAction.AdjustVolume -> getSystemService(AudioManager::class.java)?.let { audio ->
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // Works in percent of the music stream's maximum. With maximum 15 and level 9, now
                // = 900 / 15 = 60; a step of +10 gives 70 × 15 / 100 = 10.5, rounded to 11.
                val now = audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max.coerceAtLeast(1)
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, ((now + action.delta).coerceIn(0, 100) * max / 100f).roundToInt(), 0)
            }
            // Flips the flag using the settings read when the action began.
            QuickAccessAction.ToggleOverlay -> storage.put(storage.overlayEnabledKey, !settings.overlayEnabled)
            is QuickAccessAction.SetOverlayPreset -> persistOverlayPreset(action.preset)
        }
    }

    /**
     * Root read of the system brightness, scaled from 0..255 to a percent, so 128 gives 50. Null
     * when root returns nothing or no number.
     */
    private fun brightnessPercent(): Int? =
        RootSupport.runRootCommand("settings get system screen_brightness")?.trim()?.toIntOrNull()
            ?.let { (it * 100f / MAX_BRIGHTNESS).roundToInt().coerceIn(0, 100) }

    /**
     * Integer percent of the music stream's maximum; a maximum of 0 is treated as 1 so the
     * division holds.
     */
    private fun volumePercent(): Int? = getSystemService(AudioManager::class.java)?.let { audio ->
        audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    }

    private val fanCurve by lazy { FanCurveController(this) }
    /**
     * Whether the Custom curve loop is driving the fan.
     */
    private var customFanRunning = false
    /** The fan mode read this tick. */
    private var liveFanMode: Int? = null
    /**
     * Latched after a release to the vendor mode and passed to FanArbiter. Cleared when the loop
     * runs, when a vendor mode is set, and whenever a managed mode is stored.
     */
    private var fanReleased = false

    /**
     * Keeps the fan in the mode PULSE manages ([FanArbiter]): a vendor mode when the live one
     * drifted, the Custom curve loop, or the vendor release once nothing is managed.
     */
    private suspend fun superviseFan(settings: AppSettings) {
        // Read once per poll; the self-check reuses it.
        val live = fanController.readMode().also { liveFanMode = it }
        val release = DeviceProfiles.forSoc(container.repository.socModel()).fanReleaseMode
        val action = FanArbiter.decide(
            autoTdpActive = autoTune.session != null,
            boundFanMode = activeConfig?.fanMode,
            managedFanMode = settings.managedFanMode,
            customFanSupported = FanController.customFanAvailable(),
            releaseLatched = fanReleased,
            releaseMode = release,
        ) { live }
        // Kept to see whether this call started or stopped the loop.
        val wasRunning = customFanRunning
        // Any other action stops the loop first, before a vendor mode is written.
        if (action != FanAction.RunCustomLoop && customFanRunning) {
            fanCurve.stop()
            customFanRunning = false
        }
        when (action) {
            FanAction.RunCustomLoop -> {
                // While the screen is off the loop rests, so the sleep profile's fan cut holds.
                val awake = getSystemService(PowerManager::class.java)?.isInteractive != false
                // A missing PowerManager counts as awake.
                if (awake) fanCurve.tick(settings, System.currentTimeMillis()) else fanCurve.pause(System.currentTimeMillis())
                customFanRunning = true
                fanReleased = false
            }
            is FanAction.SetVendorMode -> {
                fanController.setMode(action.mode)
                fanReleased = false
            }
            is FanAction.ReleaseToVendor -> {
                fanController.setMode(action.mode)
                fanReleased = true
            }
            FanAction.None -> Unit
        }
        // A stored managed mode always clears the latch, whatever the action was.
        if (settings.managedFanMode != null) fanReleased = false
        // Starting or stopping the loop changes what the watchdog has to put back.
        if (wasRunning != customFanRunning) updateDeadman(settings)
    }

    private var lightsAtMs = 0L

    /** Battery and Heat colours follow the device every few seconds. */
    private fun driveLights(settings: AppSettings) {
        val now = System.currentTimeMillis()
        // Only modes other than OFF and MANUAL refresh here, at most every LIGHTS_MS (5 s); the
        // first call always runs, since lightsAtMs starts at 0.
        if (settings.rgbMode == RgbMode.OFF || settings.rgbMode == RgbMode.MANUAL || now - lightsAtMs < LIGHTS_MS) return
        lightsAtMs = now
        RgbController(this).applyNow(settings)
    }

    /** The package in front on display 0: the latest resumed activity in the usage events, else the root read. */
    private fun readForeground(): String? {
        if (hasUsageAccess(this)) {
            val usm = getSystemService(UsageStatsManager::class.java)
            val now = System.currentTimeMillis()
            // Events from the last USAGE_WINDOW_MS (one minute); the last ACTIVITY_RESUMED in the
            // walk is kept.
            val events = usm?.queryEvents(now - USAGE_WINDOW_MS, now + 1)
            var last: String? = null
            val e = UsageEvents.Event()
            while (events?.hasNextEvent() == true) {
                events.getNextEvent(e)
                if (e.eventType == UsageEvents.Event.ACTIVITY_RESUMED) last = e.packageName
            }
            // With no resume in the window, the package last found is reused, so a game that has
            // been in front for over a minute is still seen.
            if (last != null) return last.also { lastForeground = it }
            lastForeground?.let { return it }
        }
        // Without Usage access, or before any package was found, the root read of display 0's top
        // activity decides, and its parse may give null.
        return ForegroundClassifier.parseTopResumedPackage(RootSupport.runRootCommand(ForegroundClassifier.MAIN_DISPLAY_TOP_CMD))
    }

    @Volatile private var lastForeground: String? = null

    private fun isNeutral(pkg: String): Boolean {
        val pm = packageManager
        // Home apps and enabled input methods are looked up on every call, so changes apply
        // without a restart; membership in InstalledGames.listed is passed as hasLauncherEntry.
        val home = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_ALL)
            .mapTo(HashSet()) { it.activityInfo.packageName }
        val imes = getSystemService(InputMethodManager::class.java)?.enabledInputMethodList.orEmpty().mapTo(HashSet()) { it.packageName }
        return ForegroundClassifier.isNeutralPackage(
            pkg, packageName, SYSTEM_UI, home, imes, hasLauncherEntry = pkg in InstalledGames.listed(pm),
        )
    }

    /**
     * The switch to [game] (null: no game in front). Knobs the incoming config manages are captured
     * once and set; the others are restored. Clocks follow the game's binding, and come back to the
     * values from before the first bound game when it leaves.
     */
    private suspend fun switchTo(game: String?, settings: AppSettings, configs: List<PerAppConfig>) {
        // Captured before the caller updates foregroundPackage, for the notice rule at the end.
        val previous = foregroundPackage
        val config = configs.firstOrNull { it.packageName == game }
        // The controller hands the caps back before anything else is put back.
        if (autoTune.session?.pkg != game) autoTune.stop()
        // Computed with the incoming config, so the AutoTDP target below is the one this game will
        // run with.
        val auto = autoSessionFor(game, config, settings)
        val panelRates = container.refreshRateController.effectivePanelRates()
        // The game's own FPS target wins, else the AutoTDP target; with no game there is no
        // enforcement. FpsEnforcementPlan turns the target into a cap and possibly a refresh rate
        // for this SoC and panel.
        val enforcement = (config?.fpsTarget ?: auto?.targetFps)?.takeIf { game != null }?.let { target ->
            FpsEnforcementPlan.resolve(DeviceProfiles.forSoc(container.repository.socModel()), target, panelRates)
        }
        // A rate pinned for the FPS target is one the game sets, and is put back after it.
        val incoming = ChainTransition.incoming(config, isAutoTdp = auto != null, autoTdpForcesSmartFan = false)
            .let { if (enforcement?.refreshHz != null) it.copy(setsRefresh = true) else it }
        // The plan is built from the snapshots already held and from whether a managed fan mode is
        // stored.
        val plan = ChainTransition.onSwitch(snapshotFan, snapshotRefresh, incoming, settings.managedFanMode != null)
        if (plan.captureFan) snapshotFan = fanController.readMode()
        // An unreadable peak rate is captured as 0.
        if (plan.captureRefresh) snapshotRefresh = container.refreshRateController.readPeak() ?: 0
        plan.restoreFan?.let { held ->
            val release = DeviceProfiles.forSoc(container.repository.socModel()).fanReleaseMode
            // modeToWrite may give null, and then nothing is written; the fan snapshot is dropped
            // either way.
            SnapshotFanRestore.modeToWrite(held, settings.managedFanMode, release)?.let { fanController.setMode(it) }
            snapshotFan = null
        }
        plan.restoreRefresh?.let {
            container.refreshRateController.restoreCaptured(it)
            snapshotRefresh = null
        }
        // Written after any restore, so the game's own fan mode wins.
        config?.fanMode?.let { fanController.setMode(it) }

        // The FPS cap belongs to the game it was set for.
        cappedPackage?.takeIf { it != game }?.let { pkg ->
            FrameLimiter.clear(capMechanism(), pkg)
            cappedPackage = null
            sentCap = null
        }
        enforcement?.let { plan2 ->
            plan2.capFps?.takeIf { FrameLimiter.needsSend(sentCap, it) }?.let { cap ->
                FrameLimiter.setCap(capMechanism(), game!!, cap)
                // Remembered so that leaving this game clears the cap, and so that
                // FrameLimiter.needsSend can skip sending the same cap again.
                cappedPackage = game
                sentCap = cap
            }
            // A rate the config sets itself takes priority: the plan's rate is skipped here and
            // the config's is written just below.
            if (config?.refreshRateHz == null) plan2.refreshHz?.let { container.refreshRateController.setRate(it) }
        }
        config?.refreshRateHz?.let { container.refreshRateController.setRate(it) }

        // Clocks: the game's binding, else what was there before the first bound game.
        val binding = config?.binding
        // restore is captured only while empty, so moving from one bound game to another keeps the
        // clocks from before the first. A switch to an unbound game, or to none, puts them back
        // and empties it.
        if (binding != null && game != null) {
            if (restore == null) restore = captureRestore(settings)
            applyBinding(binding)
        } else {
            restore?.let { putBack(it) }
            restore = null
        }
        // Set after everything is applied; the next poll's fan decision, the overlay label and the
        // companion read it.
        activeConfig = config
        // Re-evaluated here because the cap may have been set or cleared.
        updateDeadman(settings)
        // A notice shows when the new game has a config, or when leaving a game whose config set
        // anything, and only with switch notices on.
        if (container.perAppConfigStorage.switchNotices.first() && (config != null || previous != null && activeConfigWasBound(previous, configs))) {
            showBanner(bannerFor(game, config, settings))
        }
    }

    /**
     * True when pkg has a config that sets a binding, an FPS target, a refresh rate or a fan mode.
     */
    private fun activeConfigWasBound(pkg: String, configs: List<PerAppConfig>): Boolean =
        configs.any { it.packageName == pkg && (it.binding != null || it.fpsTarget != null || it.refreshRateHz != null || it.fanMode != null) }

    private suspend fun captureRestore(settings: AppSettings): PerAppRestoreState {
        val policies = container.repository.policies()
        val applied = container.repository.lastAppliedValues()
        // A live reading below what PULSE set must not become the ceiling to restore ([SnapshotCaps]).
        val cpuMax = policies.associate { it.id to it.selectableMaxFreq }
        val tierCaps = SnapshotCaps.ambientTier(settings.autoTdpDefaultEnabled, settings.activeTierLabel)
            ?.let { container.repository.tierProfile(it)?.maxFrequencies }
        // The values PULSE last applied are preferred; the live reading is used only when none are
        // recorded.
        val captured = applied.ifEmpty { container.repository.detector.readCurrentMaxValues(policies) }
        // Values are checked against each policy's selectable maximum and the ambient tier's caps;
        // raised entries are logged.
        val sane = SnapshotCaps.sanitize(captured, cpuMax, SnapshotCaps.captureIntents(applied, cpuMax, tierCaps))
        if (sane.raised.isNotEmpty()) PulseLog.i(TAG, "restore snapshot raised to the intended clocks: ${sane.raised}")
        val values = sane.values
        // The display profile id and tier label are kept with the values for putBack.
        return PerAppRestoreState(
            values = values,
            appliedDisplayProfileId = container.repository.state.first().lastAppliedDisplayProfileId,
            activeTierLabel = settings.activeTierLabel,
        )
    }

    private suspend fun applyBinding(binding: String) {
        val repo = container.repository
        val policies = repo.policies()
        // The auto-off binding applies empty values as the stock profile, and a tier binding
        // applies its tier. Anything else is taken as a profile id, and an id with no profile
        // applies nothing.
        when {
            PerAppConfig.isAutoOff(binding) -> repo.applyValues(
                policies, emptyMap(), true, ProfileStateResolver.STOCK_ID, false, FloorPlan.Apply.Release,
            )
            PerAppConfig.tierFromBinding(binding) != null -> repo.applyTier(PerAppConfig.tierFromBinding(binding)!!)
            else -> repo.state.first().profiles.firstOrNull { it.id == binding }?.let { p ->
                repo.applyValues(policies, p.maxFrequencies, false, p.id, false, FloorPlan.Apply.Release)
            }
        }
    }

    private suspend fun putBack(state: PerAppRestoreState) {
        val repo = container.repository
        val tier = state.reapplyTierOrNull
        // A tier to reapply wins; else the recorded values go back under their display profile, or
        // as Manual when there was none. With neither, nothing changes.
        if (tier != null) {
            repo.applyTier(tier)
        } else if (state.values.isNotEmpty()) {
            repo.applyValues(
                repo.policies(), state.values, false, state.appliedDisplayProfileId ?: ProfileStateResolver.MANUAL_ID,
                state.appliedDisplayProfileId == null, FloorPlan.Apply.Release,
            )
        }
    }

    private suspend fun bannerFor(game: String?, config: PerAppConfig?, settings: AppSettings): SwitchBanner {
        // Without a game or a config this is the exit banner, even when entering an app that has
        // no setup.
        if (game == null || config == null) return SwitchBanner.exit(settings.autoTdpDefaultEnabled, settings.activeTierLabel)
        // The app's label, or the package name when it cannot be read.
        val app = runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(game, 0)).toString() }.getOrDefault(game)
        autoSessionFor(game, config, settings)?.let { return SwitchBanner.autoTdpEntry(app, it.bias, it.targetFps) }
        val profiles = container.repository.state.first().profiles
        val label = ProfileLabel.resolve(false, config.binding, settings.activeTierLabel) { id -> profiles.firstOrNull { it.id == id }?.name }
        // The applied parts in order: setup label, FPS target label and the rate in Hz, with
        // missing ones left out.
        val applied = listOfNotNull(
            label,
            config.fpsTarget?.let { PerAppConfig.fpsTargetLabel(it) },
            config.refreshRateHz?.let { "$it Hz" },
        )
        return SwitchBanner.profileEntry(app, applied)
    }

    /** The switch notice: a card over the game when the app may draw there, else a toast. */
    private suspend fun showBanner(banner: SwitchBanner) = withContext(Dispatchers.Main) {
        if (windows.canDraw()) {
            val settings = container.settingsStorage.settings.first()
            // Top centre, unless the stats window is there: then beside it or below it.
            val dm = resources.displayMetrics
            // Converts dp to pixels at the display density.
            val px = { dp: Int -> (dp * dm.density).roundToInt() }
            // The overlay's box in pixels, or null when it is not shown, for the placement to
            // avoid.
            val osd = windows.view(OSD)?.let { v -> windows.position(OSD)?.let { (x, y) -> BannerPlacement.Box(x, y, x + v.width, y + v.height) } }
            val spot = BannerPlacement.place(dm.widthPixels, px(BANNER_W_DP), px(BANNER_H_DP), px(BANNER_GAP_DP), osd)
            val align = when (spot.anchor) {
                BannerPlacement.Anchor.START -> Alignment.TopStart
                BannerPlacement.Anchor.CENTRE -> Alignment.TopCenter
                BannerPlacement.Anchor.END -> Alignment.TopEnd
            }
            // Not touchable, so the banner takes no taps.
            windows.show(BANNER, spot.x, spot.y, touchable = false) {
                PulseTheme(settings) { Box(Modifier.width(BANNER_W_DP.dp), contentAlignment = align) { SwitchBannerCard(banner) } }
            }
            scope.launch {
                // Removed after BANNER_MS (3.5 s) on the service scope.
                delay(BANNER_MS)
                withContext(Dispatchers.Main) { windows.remove(BANNER) }
            }
        } else {
            // Without the draw-over permission, a short toast carries the same notice.
            Toast.makeText(this@ForegroundAppMonitorService, banner.toastText(), Toast.LENGTH_SHORT).show()
        }
    }

    private fun capMechanism() = DeviceProfiles.forSoc(container.repository.socModel()).capMechanism

    /** Arms the watchdog while the device holds an FPS cap, and disarms it once nothing is held. */
    private fun updateDeadman(settings: AppSettings) {
        // What the watchdog must put back: the Custom fan loop, parked cores and the capped
        // package, if any.
        val held = Deadman.Held(customFanRunning = customFanRunning, parkedCores = autoTune.parkedCores, cappedPackages = setOfNotNull(cappedPackage))
        // With nothing held the watchdog is disarmed, so it only runs while any of these is held.
        if (!held.any) {
            disarmDeadman()
            return
        }
        val release = DeviceProfiles.forSoc(container.repository.socModel()).fanReleaseMode
        val restoreCommands = Deadman.restoreCommands(held, release, release) { FrameLimiter.clearCommands(capMechanism(), it) }
        // The restore script is rewritten on every call, so it matches what is held now even when
        // the watchdog is already running.
        File(deadmanDir, "deadman_restore.sh").writeText(Deadman.restoreScript(restoreCommands))
        // A live watchdog that answers OK is kept; otherwise its script, the armed marker and a
        // fresh heartbeat are written before launching it.
        if (deadmanArmed && RootSupport.runRootCommand(Deadman.ALIVE_CMD) == "OK") return
        File(deadmanDir, "deadman_watchdog.sh").writeText(Deadman.watchdogScript(deadmanDir.absolutePath, packageName))
        File(deadmanDir, "deadman_armed").writeText("")
        heartbeat()
        val out = RootSupport.runScriptFileResult(deadmanDir, "deadman_launch.sh", Deadman.launchScript(deadmanDir.absolutePath))
        // Armed only when the launch output contains STARTED; a failed launch stays disarmed and
        // the next call tries again.
        deadmanArmed = out.getOrNull()?.contains("STARTED") == true
        PulseLog.i(TAG, "deadman ${if (deadmanArmed) "armed" else "failed to arm"} for ${settings.activeTierLabel}")
    }

    private fun disarmDeadman() {
        if (!deadmanArmed) return
        // Deleting the armed marker is the whole disarm here; the watchdog is not otherwise
        // signalled.
        File(deadmanDir, "deadman_armed").delete()
        deadmanArmed = false
    }

    /** Tells the watchdog the app is alive, while the root shell answers. */
    private fun heartbeat() {
        if (!deadmanArmed) return
        // Skipped while Deadman.heartbeatAllowed rejects the root shell's hang time or failure
        // count, so a stuck root path lets the watchdog fire.
        if (!Deadman.heartbeatAllowed(RootSupport.hungForMs(), PulseRootHealth.consecutiveFailures)) return
        // The file's modification time is the heartbeat; when it cannot be set, as when the file
        // is missing, the file is created.
        File(deadmanDir, "deadman_hb").setLastModified(System.currentTimeMillis()) || File(deadmanDir, "deadman_hb").createNewFile()
    }

    /** Replaces the foreground notification's text. */
    fun updateNotification(text: String) {
        // Rebuilds the whole notification with the new text under the same id.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Created on every build; creating a channel that already exists is allowed.
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, "PULSE monitor", NotificationManager.IMPORTANCE_LOW))
        // Ongoing, with one action that sends ACTION_TOGGLE_LOCK back to this service through an
        // immutable pending intent.
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_tile_pulse)
            .setContentTitle("PULSE")
            .setContentText(text)
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    null, "Lock / unlock overlay",
                    PendingIntent.getService(
                        this, 0, Intent(this, ForegroundAppMonitorService::class.java).setAction(ACTION_TOGGLE_LOCK), PendingIntent.FLAG_IMMUTABLE,
                    ),
                ).build(),
            )
            .build()
    }

    companion object {
        private const val TAG = "PulseMonitor"
        private const val CHANNEL = "pulse_monitor"
        private const val NOTIFICATION_ID = 41
        /**
         * Delay between polls.
         */
        private const val POLL_MS = 1000L
        /**
         * How far back the usage events are read.
         */
        private const val USAGE_WINDOW_MS = 60_000L
        private const val BANNER = "banner"
        private const val BANNER_MS = 3500L
        /** The banner card's widest and its usual height, and its margin, in dp. */
        private const val BANNER_W_DP = 360
        private const val BANNER_H_DP = 72
        private const val BANNER_GAP_DP = 16
        private const val LIGHTS_MS = 5000L
        private const val OSD = "osd"
        private const val DIAG_TAG = "PulseDiag"
        /**
         * Top of the system brightness scale.
         */
        private const val MAX_BRIGHTNESS = 255
        const val ACTION_TOGGLE_LOCK = "com.dordenia.pulse.action.TOGGLE_OVERLAY_LOCK"
        private val SYSTEM_UI = setOf("com.android.systemui")

        /**
         * The live instance: set in onCreate, cleared in onDestroy, and null while the service is
         * not running.
         */
        @Volatile private var running: ForegroundAppMonitorService? = null
        /**
         * Shared by every instance, so the tile's open and close calls reach whichever service is
         * polling.
         */
        private val panelPause = PanelPause()

        /** Whether the user has granted Usage access, which following the app in front needs. */
        fun hasUsageAccess(context: Context): Boolean {
            // No AppOpsManager counts as no access.
            val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
            return ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
                AppOpsManager.MODE_ALLOWED
        }

        fun start(context: Context) {
            // The service's onCreate calls startForeground first, as a service started this way
            // must.
            context.startForegroundService(Intent(context, ForegroundAppMonitorService::class.java))
        }

        /**
         * Commits the global mode: AutoTDP as the default, or a tier applied now. A game in front
         * with its own setup keeps it ([TilePlan.Outcome.GAME_KEEPS_OWN]); Custom with nothing
         * saved is [TilePlan.Outcome.NOTHING_SAVED].
         */
        suspend fun setGlobalMode(context: Context, mode: TilePlan.Mode): TilePlan.Outcome = runCatching {
            // Builds its own container for each call.
            val container = AppContainer(context)
            val storage = container.settingsStorage
            val tier = mode.tier
            // Both settings are stored before the game check, so even when the game in front keeps
            // its own setup, the new global default is saved for later.
            storage.put(storage.autoTdpDefaultKey, tier == null)
            if (tier != null) storage.put(storage.activeTierKey, tier.label)
            if (gameKeepsOwn(container)) return@runCatching TilePlan.Outcome.GAME_KEEPS_OWN
            // AutoTDP has nothing to apply now; starting the monitor lets its polls start sessions
            // for games in front.
            if (tier == null) {
                start(context)
                TilePlan.Outcome.APPLIED
            } else if (container.repository.applyTier(tier)) {
                TilePlan.Outcome.APPLIED
            } else {
                TilePlan.Outcome.NOTHING_SAVED
            }
        }.onFailure { PulseLog.e(TAG, "global mode $mode failed", it) }.getOrDefault(TilePlan.Outcome.FAILED)

        /** Stores the global FPS target; true when a game is behind the panel. */
        suspend fun setGlobalFpsTarget(context: Context, fps: Int): Boolean {
            val storage = AppContainer(context).settingsStorage
            storage.put(storage.autoTdpFpsTargetKey, fps)
            // Only stores and reports; a running monitor picks the target up on its next poll,
            // since a changed target makes a new AutoTDP session.
            return running?.foregroundPackage != null
        }

        /** Stores the global bias; true when a game is behind the panel. */
        suspend fun setGlobalBias(context: Context, bias: AutoTdpBias): Boolean {
            val storage = AppContainer(context).settingsStorage
            storage.put(storage.autoTdpBiasKey, bias.name)
            // Same as the FPS target, for the bias.
            return running?.foregroundPackage != null
        }

        /** The label of the setup bound to the game in front, for the tile's face. */
        fun boundProfileLabel(): String? {
            val config = running?.activeConfig ?: return null
            val binding = config.binding ?: return null
            // A tier binding gives its label and the auto-off binding the stock profile label. A
            // profile-id binding, or no monitor or no binding, gives null.
            return PerAppConfig.tierFromBinding(binding)?.label ?: if (PerAppConfig.isAutoOff(binding)) TilePlan.STOCK_PROFILE else null
        }

        /** The panel shows (on [displayId]): the monitor's polls pause while it does. */
        fun tilePanelShown(@Suppress("UNUSED_PARAMETER") displayId: Int?) {
            // Marks the panel open for PanelPause, which tick checks on each poll.
            panelPause.opened()
        }

        fun tilePanelGone() {
            // The close time is recorded; tick passes the current time when asking whether the
            // pause still holds.
            panelPause.closed(System.currentTimeMillis())
        }

        /** Whether the game in front has its own setup while per-app profiles are on. */
        private suspend fun gameKeepsOwn(container: AppContainer): Boolean {
            val pkg = running?.foregroundPackage ?: return false
            if (!container.perAppConfigStorage.enabled.first()) return false
            // Only a binding counts as the game's own setup; a config with only an FPS target or
            // refresh rate does not.
            return container.perAppConfigStorage.configs.first().any { it.packageName == pkg && it.binding != null }
        }
    }
}
