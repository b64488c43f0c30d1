/*
 * Shows the four pages inside the theme once the stored settings have loaded, with one view model
 * made from a lazily built container. The pages call the handlers here. Each handler stores its
 * setting through the settings store on the lifecycle scope, then starts the foreground monitor or
 * the sleep-profile service, or drives the lights, where the change needs it. Key presses reach
 * dispatchKeyEvent, which hands L1/R1 and other keys to two callbacks that Home rebuilds on every
 * page change. A resume counter makes the pages read their permissions again after the user
 * returns from a system settings page.
 */
package com.dordenia.pulse

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.dordenia.pulse.appwatch.BatteryExemptionPrompt
import com.dordenia.pulse.appwatch.ForegroundAppMonitorService
import com.dordenia.pulse.appwatch.WatcherActivation
import com.dordenia.pulse.model.AppSettings
import androidx.datastore.preferences.core.Preferences
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.dordenia.pulse.data.PulseFileLogger
import com.dordenia.pulse.data.RgbController
import com.dordenia.pulse.model.DiagnosticsBundle
import com.dordenia.pulse.model.FanCurve
import com.dordenia.pulse.model.RgbMode
import com.dordenia.pulse.model.RgbStick
import com.dordenia.pulse.sleep.SleepProfileMonitorService
import com.dordenia.pulse.tile.QuickSettingsTileAddResult
import com.dordenia.pulse.tile.QuickSettingsTilePrompt
import com.dordenia.pulse.ui.SettingsActions
import com.dordenia.pulse.ui.SettingsFlag
import com.dordenia.pulse.ui.SettingsScreen
import java.io.File
import com.dordenia.pulse.model.PerAppConfig
import com.dordenia.pulse.ui.FanCurveEditorBindings
import com.dordenia.pulse.ui.FanSection
import com.dordenia.pulse.ui.applyFanMode
import com.dordenia.pulse.ui.calibrateFanSweep
import com.dordenia.pulse.ui.GamesScreen
import com.dordenia.pulse.ui.TuneScreen
import com.dordenia.pulse.ui.TunerViewModel
import com.dordenia.pulse.ui.TunerViewModelFactory
import com.dordenia.pulse.ui.theme.PulseTheme
import com.dordenia.pulse.ui.v2.AdaptiveUiScale
import com.dordenia.pulse.ui.v2.NavDest
import com.dordenia.pulse.ui.DeviceScreen
import com.dordenia.pulse.ui.readBatteryCapacityWh
import com.dordenia.pulse.ui.v2.DevicePageState
import com.dordenia.pulse.ui.v2.LiveRailBattery
import com.dordenia.pulse.ui.v2.rememberLiveTelemetry
import com.dordenia.pulse.ui.v2.PulsePages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The home screen: the four pages (Tune, Games, Settings, Device) in the themed shell. Holds the
 * actions the pages hand to it, and routes the pad's shoulder and page keys.
 */
class MainActivity : ComponentActivity() {

    /**
     * Lazy so the container is only built once the activity has its context; the view model
     * factory, the document pickers and every handler below share this one instance.
     */
    val container by lazy { AppContainer(this) }

    /**
     * Fetched through ViewModelLazy on first access. The factory lambda runs only when a new view
     * model has to be made, and gives it the container's repository, settings and per-app stores
     * and the refresh-rate controller.
     */
    private val viewModel: TunerViewModel by ViewModelLazy(
        TunerViewModel::class,
        ViewModelStoreProvider(this),
        {
            TunerViewModelFactory(
                container.repository, container.settingsStorage, container.perAppConfigStorage, container.refreshRateController,
            )
        },
        ViewModelExtrasProvider(null, this),
    )

    /**
     * Export: a cancelled picker gives a null uri and nothing is written. Otherwise the
     * repository's profile JSON is written as bytes on the IO dispatcher, and a stream the
     * resolver cannot open is skipped without a message.
     */
    private val exportSetups = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri ?: return@registerForActivityResult
        lifecycleScope.launch {
            val json = container.repository.exportProfilesJson()
            withContext(Dispatchers.IO) { contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) } }
        }
    }

    /**
     * Import: the text is read on the IO dispatcher, and a stream that cannot be opened counts as
     * an empty string. The import's result is shown as the number of setups; any exception from
     * reading or importing shows the no-setups toast instead.
     */
    private val importSetups = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@registerForActivityResult
        lifecycleScope.launch {
            runCatching {
                val json = withContext(Dispatchers.IO) { contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() } }.orEmpty()
                container.repository.importProfilesJson(json)
            }.onSuccess { Toast.makeText(this@MainActivity, "Imported $it setups", Toast.LENGTH_SHORT).show() }
                .onFailure { Toast.makeText(this@MainActivity, "That file holds no setups", Toast.LENGTH_SHORT).show() }
        }
    }

    /** Counts the resumes, so what may change outside the app is read again. */
    private var resumes by mutableIntStateOf(0)

    override fun onResume() {
        super.onResume()
        // Keys the remembered checks in Home (usage access, overlay permission, the latest
        // anomaly), so each resume makes them read again.
        resumes++
        // Usage access may have been granted while the app was away.
        lifecycleScope.launch { startForegroundAppMonitorIfNeeded(container.perAppConfigStorage.configs.first()) }
    }

    /** L1/R1, while a page takes them; true when handled. */
    var onShoulderButton: ((Int) -> Boolean)? = null

    /** Other pad keys for the page in front; true when handled. */
    var onPageKey: ((Int) -> Boolean)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            // Nothing is drawn until the stored settings arrive, so the theme never flashes.
            val settings = container.settingsStorage.settings.collectAsStateWithLifecycle(initialValue = null).value
                ?: return@setContent
            PulseTheme(settings) {
                AdaptiveUiScale { Home(settings) }
            }
        }
        // Started once per creation; the foreground monitor is checked on every resume instead.
        lifecycleScope.launch { startSleepProfileMonitorIfEnabled() }
    }

    @Composable
    private fun Home(settings: AppSettings) {
        // Saved across recreation, so a rotation keeps the page; it starts on Tune.
        var page by rememberSaveable { mutableStateOf(NavDest.TUNE) }
        // Rewritten on every recomposition of Home, so this one state object always tells whether
        // Settings is the page. It is handed to refreshLatestAnomaly together with the anomaly
        // text.
        val showSettings = remember { mutableStateOf(false) }.apply { value = page == NavDest.SETTINGS }
        val latestAnomaly = remember { mutableStateOf("") }
        val state by viewModel.state.collectAsStateWithLifecycle()
        // Starts as an empty list and is filled once, off the main thread, when Home enters the
        // composition; the Tune and Games pages see the empty list until then.
        val panelRates by produceState(emptyList<Int>()) {
            value = withContext(Dispatchers.IO) { container.refreshRateController.effectivePanelRates() }
        }
        // The battery capacity is read once and remembered; when it cannot be read, 0 is passed.
        val live = rememberLiveTelemetry(ReadTelemetryFunction(viewModel), remember { readBatteryCapacityWh() ?: 0f })
        val deviceState = remember { DevicePageState() }
        // Keyed on page: on each page change the old effect is disposed and this one runs again,
        // so both callbacks capture the new page.
        DisposableEffect(page) {
            // Only the Device page takes the other pad keys; on every other page they go to the
            // default dispatch.
            onPageKey = if (page == NavDest.DEVICE) DevicePageOnKeyFunction(deviceState) else null
            // L1/R1 step the Device page's report sections while it is open, else the pages.
            onShoulderButton = { key ->
                if (!(page == NavDest.DEVICE && deviceState.onKey(key))) {
                    // R1 steps forward and L1 back. The callback is only called for those two keys
                    // and returns true either way, so they never reach the default dispatch while
                    // it is set.
                    val step = if (key == KeyEvent.KEYCODE_BUTTON_R1) 1 else -1
                    // Adding the entry count keeps the sum non-negative before the modulo. With
                    // four pages, L1 on ordinal 0 gives (0 - 1 + 4) % 4 = 3, the last page, and R1
                    // on 3 gives 0.
                    page = NavDest.entries[(page.ordinal + step + NavDest.entries.size) % NavDest.entries.size]
                }
                true
            }
            DisposeCallbacksEffect(this@MainActivity)
        }
        // Keyed on the master switch, so the one-time exemption check runs when Home first
        // composes and again whenever the switch changes.
        LaunchedEffect(settings.pulseEnabled) { promptBatteryExemption(settings) }
        // Each slot is composed by PulsePages. The Games and Settings slots pass a permission
        // shortcut only when WatcherActivation reports that permission missing, and null
        // otherwise; both permission checks are remembered per resume count.
        PulsePages(
            selected = page,
            onNavigate = { page = it },
            linked = state.isPServerAvailable,
            railFooter = { LiveRailBattery(live) },
            device = { DeviceScreen(deviceState, { readSpecsInBackground(this) }, LiveDisplaysLoader(this, live)::invoke, live) },
            tune = {
                TuneScreen(viewModel, settings, panelRates, OnPulseMasterToggle(this)) {
                    // system is null until the controls are read, which gives the fan section a
                    // null mode.
                    val system by viewModel.systemControls.collectAsStateWithLifecycle()
                    val calibrating by viewModel.fanCalibrating.collectAsStateWithLifecycle()
                    // Apart from the calibrating flag, the editor's values come from the stored
                    // settings passed to Home. An edit therefore shows once its handler has stored
                    // it and the settings flow emits.
                    FanSection(
                        system?.mode, FanModeSelectedFunction(this),
                        FanCurveEditorBindings(
                            settings.fanCurve, settings.fanResponseSpeed, settings.fanBiasCelsius, settings.fanSmartMode,
                            settings.fanTargetTempCelsius, calibrating, FanCurveChangedFunction(this),
                            FanResponseStepChangedFunction(this), FanBiasChangedFunction(this), FanSmartToggledFunction(this),
                            FanTargetTempChangedFunction(this), AutocalibrateFanAction(this),
                        ),
                    )
                }
            },
            games = {
                val enabled by viewModel.perAppEnabled.collectAsStateWithLifecycle(false)
                val configs by viewModel.perAppConfigs.collectAsStateWithLifecycle(emptyList())
                val granted = remember(resumes) { ForegroundAppMonitorService.hasUsageAccess(this) }
                GamesScreen(
                    viewModel, PerAppConfig.fpsTargetsFor(container.repository.socModel(), panelRates),
                    SetPerAppProfilesEnabled(this), SetPerAppSwitchNotices(viewModel),
                    { openPermissionPage(Settings.ACTION_USAGE_ACCESS_SETTINGS) }
                        .takeIf { WatcherActivation.usageAccessMissing(enabled, configs.isNotEmpty(), settings, granted) },
                )
            },
            settings = {
                LaunchedEffect(resumes) { refreshLatestAnomaly(showSettings, latestAnomaly) }
                val canDraw = remember(resumes) { Settings.canDrawOverlays(this) }
                val grant = { openPermissionPage(Settings.ACTION_MANAGE_OVERLAY_PERMISSION) }
                SettingsScreen(
                    viewModel, settings, latestAnomaly.value,
                    settingsActions(grant.takeIf { WatcherActivation.overlayPermissionMissing(settings, canDraw) }) { page = NavDest.GAMES },
                )
            },
        )
    }

    /**
     * Only key-down events are offered to the callbacks. A missing callback or a false result
     * falls through to the default dispatch, as every key-up does.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val handled = when (event.keyCode) {
                KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1 -> onShoulderButton?.invoke(event.keyCode)
                else -> onPageKey?.invoke(event.keyCode)
            }
            if (handled == true) return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** The master switch: stored, and turning it on captures the user's lights first. */
    fun onPulseMasterToggle(enabled: Boolean) {
        // The flag is stored before the capture job runs, in one coroutine so the order holds;
        // turning off only stores it. The job runs on the IO dispatcher.
        lifecycleScope.launch {
            container.settingsStorage.put(container.settingsStorage.pulseEnabledKey, enabled)
            if (enabled) withContext(Dispatchers.IO) { PulseMasterToggleJob(this@MainActivity).run() }
        }
    }

    fun setOverlayEnabled(enabled: Boolean) {
        // The monitor is started only when enabling with Usage access granted. Turning off only
        // stores the flag, which a running monitor reads on its next poll.
        lifecycleScope.launch {
            container.settingsStorage.put(container.settingsStorage.overlayEnabledKey, enabled)
            if (enabled && ForegroundAppMonitorService.hasUsageAccess(this@MainActivity)) ForegroundAppMonitorService.start(this@MainActivity)
        }
    }

    fun setQuickAccessEnabled(enabled: Boolean) {
        // Same order as the overlay switch, for Quick Access; the monitor follows the stored combo
        // and this flag through its settings feed.
        lifecycleScope.launch {
            container.settingsStorage.put(container.settingsStorage.quickAccessEnabledKey, enabled)
            if (enabled && ForegroundAppMonitorService.hasUsageAccess(this@MainActivity)) ForegroundAppMonitorService.start(this@MainActivity)
        }
    }

    fun setPerAppProfilesEnabled(enabled: Boolean) {
        // Enabling runs the same start check as onResume with the stored configs. Turning off only
        // stores the flag, after which the monitor's polls see an empty config list.
        lifecycleScope.launch {
            container.perAppConfigStorage.setEnabled(enabled)
            if (enabled) startForegroundAppMonitorIfNeeded(container.perAppConfigStorage.configs.first())
        }
    }

    /** The system's page where the user grants PULSE [action]'s permission. */
    private fun openPermissionPage(action: String) {
        // A failure to open the page, such as no activity for the action, is swallowed and the tap
        // does nothing.
        runCatching { startActivity(Intent(action, Uri.parse("package:$packageName"))) }
    }

    /**
     * Maps each Settings page callback to a store write or a handler above. onGrantDrawOverApps is
     * passed on as given, so the page gets null when the overlay permission is not missing.
     */
    private fun settingsActions(onGrantDrawOverApps: (() -> Unit)?, openGames: () -> Unit) = SettingsActions(
        onPulseMasterToggle = OnPulseMasterToggle(this),
        onFlag = { flag, on ->
            val s = container.settingsStorage
            when (flag) {
                SettingsFlag.APPLY_LAST_ON_BOOT -> putSetting(s.applyLastProfileOnBootKey, on)
                SettingsFlag.DETAILED_LOGGING -> putSetting(s.detailedLoggingKey, on)
                // Stored before the service is started or stopped, in one coroutine so the order
                // holds.
                SettingsFlag.SLEEP_PROFILE -> lifecycleScope.launch {
                    s.put(s.sleepProfileEnabledKey, on)
                    if (on) startSleepProfileMonitorIfEnabled() else stopService(Intent(this@MainActivity, SleepProfileMonitorService::class.java))
                }
            }
        },
        onTileTapBehavior = { putSetting(container.settingsStorage.tileTapBehaviorKey, it.name) },
        onSleepProfile = { lifecycleScope.launch { container.settingsStorage.persistSleepProfileId(it) } },
        onAddTile = {
            putSetting(container.settingsStorage.quickSettingsTilePromptShownKey, true)
            QuickSettingsTilePrompt.request(this) { result ->
                if (result == QuickSettingsTileAddResult.ADDED || result == QuickSettingsTileAddResult.ALREADY_ADDED) {
                    // Runs only when the system reports the tile added or already there. Any other
                    // result leaves only the prompt-shown flag, which was stored before asking.
                    lifecycleScope.launch { QuickSettingsTileRequest(this@MainActivity).run() }
                }
            }
        },
        onOpenGames = openGames,
        onImport = { importSetups.launch(arrayOf("application/json", "text/plain")) },
        onExport = { exportSetups.launch("pulse-setups.json") },
        onDeleteAll = { lifecycleScope.launch { container.repository.deleteAllProfiles() } },
        onMoveSetup = { id, delta ->
            lifecycleScope.launch {
                // Reorders the current list. For ids [a, b, c], moving c by -1 gives i = 2 and j =
                // 1; removing c and inserting it at 1 gives [a, c, b].
                val ids = viewModel.state.value.profiles.map { it.id }.toMutableList()
                val i = ids.indexOf(id)
                // Clamped to the list, so moving the first setup up or the last down gives i == j
                // and nothing is stored; an unknown id gives i = -1 and is skipped.
                val j = (i + delta).coerceIn(0, ids.lastIndex)
                if (i >= 0 && i != j) {
                    ids.add(j, ids.removeAt(i))
                    container.repository.setDisplayOrder(ids)
                }
            }
        },
        onOverlayEnabled = SetOverlayEnabled(this),
        onQuickAccessEnabled = SetQuickAccessEnabled(this),
        onRgbMode = OnRgbModeSelected(this),
        onRgbStick = OnRgbManualStickChanged(this),
        onShareLogs = ::shareLogs,
        onGrantDrawOverApps = onGrantDrawOverApps,
    )

    /** The newest crash logs and the last session log, through the share sheet. */
    private fun shareLogs() {
        val dir = PulseFileLogger.logDirIn(filesDir)
        // DiagnosticsBundle picks which names in the log directory to share; a missing directory
        // lists null, which counts as no logs.
        val files = DiagnosticsBundle.filesToShare(dir.list()?.toList().orEmpty()).map { File(dir, it) }
        if (files.isEmpty()) {
            Toast.makeText(this, "No logs yet", Toast.LENGTH_SHORT).show()
            return
        }
        // Each file gets a content URI from the FileProvider registered as the package name plus
        // .logs, and the read-grant flag lets the chosen app open them.
        val uris = ArrayList(files.map { FileProvider.getUriForFile(this, "$packageName.logs", it) })
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, "Share PULSE logs"))
    }

    /** A light mode: stored, and the lights driven now; a live mode keeps the monitor running. */
    fun onRgbModeSelected(mode: RgbMode) {
        lifecycleScope.launch {
            // The mode is stored first, because applyLights reads it back from the settings. The
            // job runs for any mode but OFF. Battery and Heat also start the monitor, whose
            // driveLights refreshes such modes every few seconds.
            container.settingsStorage.put(container.settingsStorage.rgbModeKey, mode.name)
            if (mode != RgbMode.OFF) withContext(Dispatchers.IO) { RgbModeSelectedJob(this@MainActivity).run() }
            applyLights()
            if (mode == RgbMode.BATTERY || mode == RgbMode.HEAT) ForegroundAppMonitorService.start(this@MainActivity)
        }
    }

    /** A manual colour and brightness for [stick]: stored and shown. */
    fun onRgbManualStickChanged(stick: RgbStick, color: Int, brightness: Float) {
        lifecycleScope.launch {
            // Stored first, so applyLights picks up this stick's new colour along with the rest of
            // the settings.
            container.settingsStorage.persistRgbManualStick(stick, color, brightness)
            applyLights()
        }
    }

    private suspend fun applyLights() {
        // Reads the settings once and drives the lights on the IO dispatcher; every caller stores
        // its change before calling, so that change is included.
        val settings = container.settingsStorage.settings.first()
        withContext(Dispatchers.IO) { RgbController(this@MainActivity).applyNow(settings) }
    }

    /** The fan mode: kept as PULSE's managed mode, written now, and watched by the monitor. */
    fun onFanModeSelected(mode: Int) {
        lifecycleScope.launch {
            // The mode is stored as managed, and the monitor started, only when the view model
            // reports the write worked. Either way, the shown controls are read again afterwards.
            if (viewModel.applyFanMode(mode)) {
                container.settingsStorage.persistManagedFanMode(mode)
                ForegroundAppMonitorService.start(this@MainActivity)
            } else {
                viewModel.transientMessage.value = "The fan mode could not be set"
            }
            viewModel.refreshSystemControls()
        }
    }

    /**
     * These five only store. While the Custom loop runs, a running monitor hands the whole
     * settings to the fan curve on each poll, so it picks them up there.
     */
    fun onFanCurveChanged(curve: FanCurve) = putSetting(container.settingsStorage.fanCurveKey, curve.encode())

    fun onFanResponseStepChanged(step: Int) = putSetting(container.settingsStorage.fanResponseKey, step)

    fun onFanBiasChanged(bias: Int) = putSetting(container.settingsStorage.fanBiasKey, bias)

    fun onFanSmartToggled(on: Boolean) = putSetting(container.settingsStorage.fanSmartKey, on)

    fun onFanTargetTempChanged(tempC: Int) = putSetting(container.settingsStorage.fanTargetTempKey, tempC)

    fun onAutocalibrateFan() {
        // Runs on the lifecycle scope, so it ends when the activity is destroyed.
        lifecycleScope.launch { viewModel.calibrateFanSweep() }
    }

    private fun <T> putSetting(key: Preferences.Key<T>, value: T) {
        // Fire-and-forget: the write runs on the lifecycle scope and callers do not wait for it.
        lifecycleScope.launch { container.settingsStorage.put(key, value) }
    }

    /** Asks once, with the master switch on, to leave PULSE out of battery optimisation. */
    @SuppressLint("BatteryLife")
    private suspend fun promptBatteryExemption(settings: AppSettings) {
        // A missing PowerManager counts as not exempt.
        val exempt = getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true
        if (!BatteryExemptionPrompt.shouldPrompt(settings.pulseEnabled, exempt, settings.batteryOptPromptShown)) return
        // The flag is stored before the system page opens, so even a launch that fails counts as
        // the one ask.
        container.settingsStorage.put(container.settingsStorage.batteryOptPromptShownKey, true)
        runCatching {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
    }
}
