/*
 * Holds the tuning page's state and turns its actions into device writes and stored settings. The
 * repository state, the slider edits and the transient message and error are merged into state;
 * seven side-control flows are merged into sideControls; systemControls holds the last read of
 * fan, display, governor and refresh rate. Most actions launch in viewModelScope, do device work
 * on Dispatchers.IO, update the side-control flows, then call persistTuning, which reads those
 * flows back, so they must be set before it runs. Clock and tier applies end with a re-read of the
 * repository after a settle delay.
 */
package com.dordenia.pulse.ui

import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordenia.pulse.data.AutoTuneController
import com.dordenia.pulse.data.DisplayController
import com.dordenia.pulse.data.FanController
import com.dordenia.pulse.data.GovernorController
import com.dordenia.pulse.data.GovernorOption
import com.dordenia.pulse.data.PerAppConfigStorage
import com.dordenia.pulse.data.PerformanceRepository
import com.dordenia.pulse.data.RefreshRateController
import com.dordenia.pulse.data.SettingsStorage
import com.dordenia.pulse.model.AppColorSource
import com.dordenia.pulse.model.AutoTdpBias
import com.dordenia.pulse.model.CpuPolicyInfo
import com.dordenia.pulse.model.CustomTuning
import com.dordenia.pulse.model.FanCalibration
import com.dordenia.pulse.model.FanHardware
import com.dordenia.pulse.data.InputComboWatcher
import com.dordenia.pulse.data.TelemetryReader
import com.dordenia.pulse.data.TelemetrySnapshot
import com.dordenia.pulse.model.FloorPlan
import com.dordenia.pulse.model.OverlayElement
import com.dordenia.pulse.model.OverlayPreset
import com.dordenia.pulse.model.RgbStick
import com.dordenia.pulse.root.RootSupport
import com.dordenia.pulse.model.PerAppConfig
import com.dordenia.pulse.model.PerformanceProfile
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.model.ProfileStateResolver
import com.dordenia.pulse.model.PulseThemeId
import com.dordenia.pulse.model.SideControlState
import com.dordenia.pulse.model.TierTransition
import com.dordenia.pulse.model.TunerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Duty step of the fan sweep, percent, and the wait at each step for the fan to settle. */
private const val SWEEP_STEP = 10
/**
 * The sweep visits 11 duties (0, 10 … 100), so it takes at least 11 × 400 ms = 4.4 s plus the time
 * the commands take.
 */
private const val SWEEP_SETTLE_MS = 400L

/** Tier truth settle window, in milliseconds. */
internal const val TIER_TRUTH_SETTLE_MS = 2500L

/**
 * The Tune page's state and actions: the device's clocks with local edits, the tiers and saved
 * setups, the side controls (floors, GPU lock, power target, prime limit), the system controls
 * (governor, refresh rate, resolution, fan) and the settings the other pages write.
 */
class TunerViewModel(
    val repository: PerformanceRepository,
    private val settingsStorage: SettingsStorage,
    private val perAppConfigStorage: PerAppConfigStorage,
    val refreshRateController: RefreshRateController,
) : ViewModel() {
    /**
     * Both are read through the repository on each access, so they follow whatever controllers the
     * repository holds.
     */
    val cpuFloorController get() = repository.cpuFloorController
    val gpuFloorController get() = repository.gpuFloorController
    /**
     * These three are built per view model; fanController serves the fan sweep, and
     * displayController serves the resolution scale setter and the scale read in
     * reloadSystemControls.
     */
    val governorController = GovernorController()
    val fanController = FanController()
    val displayController = DisplayController()

    /** Slider values not applied yet, by policy id. */
    val edits = MutableStateFlow<Map<Int, Int>>(emptyMap())
    /**
     * TunerStateCombiner writes these over the repository's own message and error in state, so the
     * repository's values never show and setting either to null hides it.
     */
    val transientMessage = MutableStateFlow<String?>(null)
    val transientError = MutableStateFlow<String?>(null)

    /**
     * Public mutable backing flows: activeTier and tierNotApplied expose two of them read-only,
     * and the seven side-control flows feed sideControls. The tier starts as CUSTOM until
     * something sets it.
     */
    val _activeTier = MutableStateFlow(PowerTier.CUSTOM)
    val _autoTdpDefault = MutableStateFlow(false)
    val _autoTdpFpsTarget = MutableStateFlow(60)
    val _autoTdpBias = MutableStateFlow(AutoTdpBias.EFFICIENT)
    val _autoTdpAggressivePark = MutableStateFlow(true)
    val _powerTargetEnabled = MutableStateFlow(false)
    val _powerTargetPercent = MutableStateFlow(100)
    val _powerTargetCpuOnly = MutableStateFlow(false)
    val _gpuLocked = MutableStateFlow(false)
    val _gpuFloorPercent = MutableStateFlow(0)
    val _cpuFloorPercent = MutableStateFlow(0)
    val _primeCoreBoostLimited = MutableStateFlow(false)
    val _tierNotApplied = MutableStateFlow(false)

    val activeTier: StateFlow<PowerTier> = _activeTier
    /**
     * Uses the list form of combine, ignores the emitted array and re-reads every flow's current
     * value through currentSideControls. Eager sharing keeps it live from construction; CLEARED
     * shows only until the first combined emission.
     */
    val sideControls: StateFlow<SideControlState> = combine(
        listOf(_powerTargetEnabled, _powerTargetPercent, _powerTargetCpuOnly, _gpuLocked, _gpuFloorPercent, _cpuFloorPercent, _primeCoreBoostLimited),
    ) { currentSideControls() }.stateIn(viewModelScope, SharingStarted.Eagerly, SideControlState.CLEARED)
    val tierNotApplied: StateFlow<Boolean> = _tierNotApplied

    /** The system controls last read: fan mode, display spec, governor, refresh rate. */
    val systemControls = MutableStateFlow<SystemControlsSnapshot?>(null)

    /** The resolution scale in force, percent. */
    val resolutionScale = MutableStateFlow(100)

    /**
     * Edits win per policy id: repository values {0: 1800000, 4: 2400000} with edits {4: 2000000}
     * pass {0: 1800000, 4: 2000000} to ProfileStateResolver.resolve. Before the first emission
     * state is an empty TunerState().
     */
    val state: StateFlow<TunerState> =
        combine(repository.state, edits, transientMessage, transientError, TunerStateCombiner()::invoke)
            .stateIn(viewModelScope, SharingStarted.Eagerly, TunerState())

    init {
        // These collectors run for the view model's lifetime and stop when viewModelScope is
        // cancelled.
        viewModelScope.launch { state.collect(ActiveTierCollector(this@TunerViewModel)) }
        viewModelScope.launch { settingsStorage.settings.collect(AppSettingsCollector(this@TunerViewModel)) }
        viewModelScope.launch {
            // Recomputed whenever state, edits, tier or the auto-TDP default changes.
            // distinctUntilChanged publishes only real flips, and collectLatest cancels a publish
            // still running when a newer value arrives.
            combine(state, edits, _activeTier, _autoTdpDefault) { s, e, tier, auto -> isTierNotApplied(s, e, tier, auto) }
                .distinctUntilChanged()
                .collectLatest { publishTierNotApplied(it) }
        }
        // Starts the first system read on IO; systemControls stays null until it completes.
        refreshSystemControls()
    }

    /**
     * The seven values are passed by position, so this order must match SideControlState's
     * constructor; applySideControls is the inverse.
     */
    fun currentSideControls(): SideControlState = SideControlState(
        _powerTargetEnabled.value, _powerTargetPercent.value, _powerTargetCpuOnly.value,
        _gpuLocked.value, _gpuFloorPercent.value, _cpuFloorPercent.value, _primeCoreBoostLimited.value,
    )

    /**
     * Each assignment is its own emission, so sideControls may recompute several times. Callers
     * follow this with persistTuning, which reads the flows back.
     */
    fun applySideControls(s: SideControlState) {
        _powerTargetEnabled.value = s.powerTargetEnabled
        _powerTargetPercent.value = s.powerTargetPercent
        _powerTargetCpuOnly.value = s.powerTargetCpuOnly
        _gpuLocked.value = s.gpuLocked
        _gpuFloorPercent.value = s.gpuFloorPercent
        _cpuFloorPercent.value = s.cpuFloorPercent
        _primeCoreBoostLimited.value = s.primeCoreBoostLimited
    }

    /** Stores the side controls and the tier; under Custom they also become the saved Custom tuning. */
    fun persistTuning() {
        // Values are read before the launch, so the stored setup is the one in force at the call
        // even if the flows change while the write runs.
        val s = currentSideControls()
        val tier = _activeTier.value
        // Null when no system read has completed yet or when the governor matches no
        // GovernorController option.
        val governor = systemControls.value?.gov?.let { GovernorController.optionForGovernor(it)?.label }
        viewModelScope.launch {
            settingsStorage.persistTuningState(
                s.powerTargetEnabled, s.powerTargetPercent, s.powerTargetCpuOnly, s.gpuLocked,
                s.gpuFloorPercent, s.cpuFloorPercent, tier.label, s.primeCoreBoostLimited,
            )
            // Preset tiers store only the tuning state above; the saved Custom tuning is left as
            // it was.
            if (tier == PowerTier.CUSTOM) {
                settingsStorage.persistCustomTuning(
                    CustomTuning(
                        s.powerTargetEnabled, s.powerTargetPercent, s.powerTargetCpuOnly, s.gpuLocked,
                        s.gpuFloorPercent, s.cpuFloorPercent, s.primeCoreBoostLimited, governor,
                    ),
                )
            }
        }
    }

    fun gpuFloorLevelFor(gpu: CpuPolicyInfo, percent: Int): Int = FloorPlan.gpuFloorLevel(gpu, percent)

    /**
     * Example: no profile and output "ok" gives "Applied manual clocks (ok)"; a null output adds
     * nothing.
     */
    fun buildAppliedMessage(profile: PerformanceProfile?, commandOutput: String?): String =
        "Applied ${profile?.name ?: "manual clocks"}" + (commandOutput?.let { " ($it)" } ?: "")

    fun buildVerificationFailureMessage(state: TunerState, actual: Map<Int, Int>, commandOutput: String?): String {
        // A policy is listed only when it has a wanted value in currentValues that differs from
        // actual; a missing reading counts as a miss and shows "?". Values are divided by 1000 for
        // MHz, so wanted 2400000 against actual 1800000 on policy 4 reads "policy4 reads 1800
        // MHz".
        val misses = state.policies.filter { p -> state.currentValues[p.id]?.let { it != actual[p.id] } == true }
            .joinToString(", ") { p -> "${if (p.isGpu) "GPU" else "policy${p.id}"} reads ${actual[p.id]?.div(1000) ?: "?"} MHz" }
        return "Some clocks did not take: $misses" + (commandOutput?.let { " ($it)" } ?: "")
    }

    /** Re-pins the GPU lock at the new cap after an apply moved it. */
    suspend fun reapplyGpuLock() {
        // No-op unless the lock is on, and also when no GPU policy is known yet.
        if (!_gpuLocked.value) return
        val gpu = state.value.policies.firstOrNull { it.isGpu } ?: return
        withContext(Dispatchers.IO) { lockGpuToCurrentCap(gpu) }
    }

    /** A slider moved: kept as an edit until [applyCurrent]. */
    fun setPolicyValue(policy: CpuPolicyInfo, value: Int) {
        // A later move on the same policy replaces its earlier edit; state picks the map up
        // through TunerStateCombiner.
        edits.value = edits.value + (policy.id to value)
    }

    /** Applies the slider values, shown as the setup they match or as manual clocks. */
    fun applyCurrent() {
        viewModelScope.launch {
            // Captured before applying, so the Manual save below writes the values that were
            // applied even if sliders move in the meantime.
            val applying = state.value
            applyCurrentValues(applying, this@TunerViewModel) { name ->
                _activeTier.value = PowerTier.CUSTOM
                // Only a Manual result saves the values as the Custom caps, in its own launch so
                // the callback doesn't wait on it. The tier switches to Custom before
                // persistTuning so that Custom is what gets stored.
                if (name == "Manual") viewModelScope.launch { repository.saveCustomValues(applying.currentValues) }
                persistTuning()
            }
            // Runs in the same coroutine after the apply, so the device is re-read about 2.5 s
            // after it.
            settle()
        }
    }

    /** Applies a saved setup's caps and selects it. */
    fun applyProfile(profile: PerformanceProfile) {
        // Replaces all pending edits with the profile's caps, so edits on policies the profile
        // lacks are dropped; applyCurrent then reads them through state.
        edits.value = profile.maxFrequencies
        applyCurrent()
    }

    /**
     * A power tier: a preset's caps with the side controls cleared, or Custom's saved caps with
     * its saved side controls and governor.
     */
    fun applyTier(tier: PowerTier) {
        viewModelScope.launch {
            // A tap before the first read still applies to the device's domains.
            val snapshot = state.value.let { if (it.policies.isEmpty()) it.copy(policies = repository.policies()) else it }
            val profile = repository.tierProfile(tier)
            // Any tier without a profile stops here, before the tier, side controls or edits
            // change. The message names Custom whatever the tier.
            if (profile == null) {
                transientMessage.value = "Nothing saved for Custom yet: set the clocks and apply them."
                return@launch
            }
            // Only Custom reads its saved tuning, once; preset tiers skip the read.
            val custom = if (tier == PowerTier.CUSTOM) settingsStorage.customTuning.first() else null
            // Custom with a saved tuning restores its side controls. Presets, and Custom with
            // nothing saved, take afterPreset of the current controls.
            val side = custom?.let { TierTransition.afterCustomRestore(it) } ?: TierTransition.afterPreset(currentSideControls())
            // The tier and side controls are set and stored before the device write, so they stand
            // even if the apply fails.
            _activeTier.value = tier
            applySideControls(side)
            persistTuning()
            // Pending edits are dropped so that state shows the tier's caps rather than old slider
            // values.
            edits.value = emptyMap()
            repository.applyValues(
                snapshot.policies, profile.maxFrequencies, false, ProfileStateResolver.MANUAL_ID, false,
                FloorPlan.Apply.Hold(FloorPlan.Held.of(side)),
            ).onSuccess { out ->
                withContext(Dispatchers.IO) {
                    // These follow-ups run only after a successful apply. Custom reapplies its
                    // saved side controls on the first GPU policy and the CPU policies, then its
                    // saved governor if a GovernorController option has that label.
                    if (custom != null) {
                        reapplyCustomSideControls(snapshot.policies.firstOrNull { it.isGpu }, custom, snapshot.policies.filterNot { it.isGpu })
                        GovernorController.OPTIONS.firstOrNull { it.label == custom.governorLabel }
                            ?.let { applyTierSnapshotGovernor(snapshot, it) }
                    } else {
                        // Presets apply the tier CPU floor, then re-set the governor read last if
                        // it maps to an option.
                        applyTierCpuFloor(snapshot)
                        systemControls.value?.gov?.let { GovernorController.optionForGovernor(it) }
                            ?.let { applyTierChosenGovernor(it) }
                    }
                }
                // The failure text compares readings against the tier's caps, which are put into
                // the snapshot's currentValues for it.
                transientMessage.value = if (out.verificationPassed) "${tier.label} applied"
                else buildVerificationFailureMessage(snapshot.copy(currentValues = profile.maxFrequencies), out.actualValues, out.commandOutput)
                // A success clears any earlier error. A failure sets one, falling back to a
                // generic text when the exception has no message.
                transientError.value = null
            }.onFailure { transientError.value = it.message ?: "Failed to apply ${tier.label}" }
            // Runs after either outcome.
            refreshSystemControls()
            settle()
        }
    }

    /** Re-reads the device once the kernel has had time to settle on the new caps. */
    private suspend fun settle() {
        // Suspends the caller, so applyCurrent and applyTier finish only after the re-read.
        delay(TIER_TRUTH_SETTLE_MS)
        repository.refresh()
    }

    fun setGovernor(option: GovernorOption) {
        viewModelScope.launch {
            // The result is used only as text; when it is null the message is cleared.
            val set = withContext(Dispatchers.IO) { chooseGovernor(option) }
            transientMessage.value = set?.let { "Governor: ${option.label} ($it)" }
            // Persisted once the new governor is read back, so Custom keeps this pick.
            withContext(Dispatchers.IO) { reloadSystemControls() }
            persistTuning()
        }
    }

    fun setCpuFloorPercent(percent: Int) {
        viewModelScope.launch {
            // The device is written first, and only then do the side state and the store change.
            withContext(Dispatchers.IO) { applyCpuFloorPercent(percent) }
            applySideControls(TierTransition.afterCpuFloor(currentSideControls(), percent))
            persistTuning()
        }
    }

    fun setGpuFloorPercent(percent: Int) {
        // Does nothing until a GPU policy is in state. The percent becomes a GPU level through
        // FloorPlan.gpuFloorLevel.
        val gpu = state.value.policies.firstOrNull { it.isGpu } ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { applyGpuFloorLevel(gpu, gpuFloorLevelFor(gpu, percent)) }
            applySideControls(TierTransition.afterGpuFloor(currentSideControls(), percent))
            persistTuning()
        }
    }

    fun setGpuLocked(locked: Boolean) {
        val gpu = state.value.policies.firstOrNull { it.isGpu } ?: return
        // Needs a GPU policy in state, else it does nothing; the four-argument overload gets that
        // GPU's frequency list and its size.
        viewModelScope.launch { setGpuLocked(locked, gpu.supportedFrequencies, gpu.supportedFrequencies.size, gpu) }
    }

    /**
     * The power target caps every cluster (and the GPU unless CPU only) at the target share of its
     * max; turning it off puts the current values back.
     */
    fun setPowerTargetEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // The side state is updated and stored before the device write. The percent and
            // CPU-only flag are then read from the flows inside the IO block.
            applySideControls(TierTransition.afterPowerTargetEnabled(currentSideControls(), enabled))
            persistTuning()
            val s = state.value
            val applied = repository.lastAppliedValues()
            withContext(Dispatchers.IO) {
                // The GPU is left out only when CPU only is on.
                val targets = s.policies.filter { !(it.isGpu && _powerTargetCpuOnly.value) }
                val caps = if (enabled) {
                    targets.associate { p ->
                        val want = p.selectableMaxFreq.toLong() * _powerTargetPercent.value / 100
                        p.id to (p.supportedFrequencies.filter { it <= want }.maxOrNull() ?: p.minFreq)
                    }
                } else {
                    // Off: each target goes back to the value last applied through the repository,
                    // or to its selectable max when none was applied.
                    targets.associate { it.id to (applied[it.id] ?: it.selectableMaxFreq) }
                }
                AutoTuneController.applyFreqsToDevice(s.policies, caps)
            }
            // Re-read at once, without the settle delay.
            repository.refresh()
        }
    }

    /** Caps the prime cluster one step below its top, or gives it back the cap from before the limit. */
    fun setPrimeCoreBoostLimited(limited: Boolean) {
        val policies = state.value.policies
        // The prime cluster is taken as the CPU policy with the highest selectable max; with none
        // known, nothing happens.
        val prime = policies.filterNot { it.isGpu }.maxByOrNull { it.selectableMaxFreq } ?: return
        viewModelScope.launch {
            val ladder = prime.supportedFrequencies
            // Limited: the second-to-last entry of the frequency list, or the only entry when
            // there is just one. Off: the last applied cap, or else the selectable max.
            val target = if (limited) ladder.getOrNull(ladder.size - 2) ?: ladder.last()
            else repository.lastAppliedValues()[prime.id] ?: prime.selectableMaxFreq
            // Written to the device before the side state and store change.
            withContext(Dispatchers.IO) { limitPrimeCoreBoost(policies, prime, target) }
            applySideControls(TierTransition.afterPrimeBoost(currentSideControls(), limited))
            persistTuning()
            repository.refresh()
        }
    }

    fun setRefreshRate(hz: Int) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { RefreshRateSetter(this@TunerViewModel, hz)() }
            refreshSystemControls()
        }
    }

    fun setResolutionScale(percent: Int) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Uses the native spec from the last system read, or reads it now. With neither,
                // no scale is applied, but the controls are still re-read.
                val native = systemControls.value?.native ?: NativeDisplayReader(this@TunerViewModel)() ?: return@withContext
                ResolutionScaleSetter(this@TunerViewModel, native, percent)()
            }
            refreshSystemControls()
        }
    }

    /** Re-reads the fan mode, display, governor and refresh rate. */
    fun refreshSystemControls() {
        // Returns at once; systemControls and resolutionScale update when the read completes.
        viewModelScope.launch(Dispatchers.IO) { reloadSystemControls() }
    }

    private suspend fun reloadSystemControls() {
        val snap = readSystemSnapshot()
        systemControls.value = snap
        // resolutionScale changes only when a native spec was read; otherwise it keeps its last
        // value.
        snap.native?.let { resolutionScale.value = displayController.readScalePercent(it) }
    }

    private val telemetry = TelemetryReader(repository)

    /** One live reading of the device ([TelemetryReader]). */
    suspend fun readTelemetry(): TelemetrySnapshot = withContext(Dispatchers.IO) { telemetry.read() }

    /** While the fan sweep runs. */
    val fanCalibrating = MutableStateFlow(false)

    /**
     * Sweeps the fan's duty from 0 to 100 % and reads its speed at each step: the lowest duty that
     * spins it is its stall duty. The stored curve's running points are lifted to at least that.
     */
    suspend fun runFanSweep(): FanCalibration = withContext(Dispatchers.IO) {
        // Set inside the IO block and cleared in finally, so it is false again after success,
        // failure or cancellation.
        fanCalibrating.value = true
        val hw = FanHardware.current
        // Kept so it can be restored afterwards; a null mode is not restored.
        val mode = fanController.readMode()
        try {
            fanController.setMode(6)
            // stall starts at 100, so a fan that never reports speed gets a stall duty of 100. rpm
            // ends as the reading at 100 %.
            var stall = 100
            var rpm = 0
            for (pct in 0..100 step SWEEP_STEP) {
                // The duty is a share of the fixed period in integer math: a period of 40000 at 30
                // % writes 12000.
                RootSupport.runRootCommand("echo ${hw.fixedPeriod * pct / 100} > ${hw.dutyPath}")
                delay(SWEEP_SETTLE_MS)
                // An unreadable or non-numeric reading counts as 0, a stopped fan.
                rpm = RootSupport.runRootCommand("cat ${hw.speedPath}")?.trim()?.toIntOrNull() ?: 0
                // Duties rise, so the first step that shows speed sets stall and later steps can't
                // lower it.
                if (rpm > 0 && pct < stall) stall = pct
            }
            FanCalibration(stall, rpm).also { result ->
                val curve = settingsStorage.settings.first().fanCurve
                settingsStorage.put(settingsStorage.fanCurveKey, result.applyTo(curve).encode())
            }
        } finally {
            mode?.let { fanController.setMode(it) }
            fanCalibrating.value = false
        }
    }

    val perAppEnabled = perAppConfigStorage.enabled
    val perAppSwitchNotices = perAppConfigStorage.switchNotices
    val perAppConfigs = perAppConfigStorage.configs

    fun setPerAppSwitchNotices(on: Boolean) {
        viewModelScope.launch { perAppConfigStorage.setSwitchNotices(on) }
    }

    /** Binds [binding] to the game (null: it follows the global mode). */
    fun setPerAppBinding(pkg: String, binding: String?) = editPerApp(pkg) { it.copy(binding = binding) }

    fun setPerAppFpsTarget(pkg: String, fps: Int?) = editPerApp(pkg) { it.copy(fpsTarget = fps) }

    private fun editPerApp(pkg: String, change: (PerAppConfig) -> PerAppConfig) {
        viewModelScope.launch {
            perAppEdits.withLock {
                // A game with no stored setup starts from the default PerAppConfig(pkg).
                val current = perAppConfigStorage.configs.first().firstOrNull { it.packageName == pkg } ?: PerAppConfig(pkg)
                val next = change(current)
                // A setup equal to the default is removed rather than stored, so clearing every
                // field drops the game's entry.
                if (next == PerAppConfig(pkg)) perAppConfigStorage.remove(pkg) else perAppConfigStorage.upsert(next)
            }
        }
    }

    /** One read-and-write of a game's setup at a time, so quick edits don't overwrite each other. */
    private val perAppEdits = Mutex()

    fun setOverlayPreset(preset: OverlayPreset) {
        viewModelScope.launch { settingsStorage.persistOverlayPreset(preset) }
    }

    fun setOverlayElement(element: OverlayElement, visible: Boolean) {
        viewModelScope.launch {
            val current = settingsStorage.settings.first().overlayElements
            settingsStorage.put(settingsStorage.overlayElementsKey, settingsStorage.encodeOverlayElements(if (visible) current + element else current - element))
        }
    }

    /**
     * The one-line setters go through put, which stores the value in its own launch and returns at
     * once.
     */
    fun setOverlayOpacity(percent: Int) = put(settingsStorage.overlayOpacityKey, percent)

    fun setOverlayProfiledAppsOnly(on: Boolean) = put(settingsStorage.overlayProfiledOnlyKey, on)

    fun setOverlayScale(preset: OverlayPreset, percent: Int) {
        viewModelScope.launch { settingsStorage.persistOverlayScale(preset, percent) }
    }

    fun setQuickAccessShowHandle(on: Boolean) = put(settingsStorage.quickAccessShowHandleKey, on)

    fun setQuickAccessPerGameScope(on: Boolean) = put(settingsStorage.quickAccessPerGameScopeKey, on)

    /** Listens to the pad for a few seconds and stores the buttons held as the Quick Access shortcut. */
    fun captureQuickAccessCombo() {
        viewModelScope.launch {
            // Shown before the capture starts and replaced by the result when it ends.
            transientMessage.value = "Hold the buttons for the shortcut…"
            val keys = withContext(Dispatchers.IO) { InputComboWatcher.captureHeldKeys() }
            // Keys are sorted so the same buttons always give the same stored text, joined by
            // commas; with no keys held, the stored shortcut is left as it was.
            if (keys.isNotEmpty()) settingsStorage.persistQuickAccessCombo(keys.sorted().joinToString(","))
            transientMessage.value = if (keys.isEmpty()) "No buttons were held" else "Shortcut: ${keys.sorted().joinToString(" + ")}"
        }
    }

    fun clearQuickAccessCombo() {
        viewModelScope.launch { settingsStorage.persistQuickAccessCombo(null) }
    }

    /**
     * Enums are stored by name, so renaming a constant changes the stored text.
     */
    fun setRgbManualTarget(stick: RgbStick) = put(settingsStorage.rgbManualTargetKey, stick.name)

    fun setThemeId(themeId: PulseThemeId) = put(settingsStorage.themeIdKey, themeId.name)

    fun setColorSource(source: AppColorSource) = put(settingsStorage.colorSourceKey, source.name)

    fun setAccentColor(argb: Int) = put(settingsStorage.accentColorKey, argb)

    /**
     * Fire-and-forget: callers get no result or error back.
     */
    private fun <T> put(key: Preferences.Key<T>, value: T?) {
        viewModelScope.launch { settingsStorage.put(key, value) }
    }
}
