package com.dordenia.pulse.data

import android.content.Context
import android.os.PowerManager
import com.dordenia.pulse.model.AutoTdpBias
import com.dordenia.pulse.model.AutoTdpNote
import com.dordenia.pulse.model.CapBiteCheck
import com.dordenia.pulse.model.ControllerRail
import com.dordenia.pulse.model.CpuHotplug
import com.dordenia.pulse.model.CpuPolicyInfo
import com.dordenia.pulse.model.DdrCap
import com.dordenia.pulse.model.DeviceProfiles
import com.dordenia.pulse.model.EfficiencyBaseline
import com.dordenia.pulse.model.KneeMemory
import com.dordenia.pulse.model.Linger
import com.dordenia.pulse.model.PolicyCap
import com.dordenia.pulse.model.SessionOutcome
import com.dordenia.pulse.model.ThermalBudget
import com.dordenia.pulse.root.RootSupport

/**
 * AutoTDP: caps the clusters and the GPU to the least power that holds the game's FPS target. The
 * device writes are the companion's, so the Tune page's side controls share them.
 *
 * Every [TICK_MS] the caps step down while the game holds its target with no late frames, and step
 * up on a shortfall; heat and the bias's power ceiling ([ThermalBudget]) trim them whatever the
 * frames say. The cap a shortfall stepped back to is the knee, remembered ([KneeMemory]) with the
 * last good caps for the next session; each session is scored against the game's
 * [EfficiencyBaseline]. The device's [ControllerRail]s choose which signals count.
 */
class AutoTuneController(
    private val context: Context,
    private val repository: PerformanceRepository,
    private val storage: SettingsStorage,
    private val applyCaps: (List<CpuPolicyInfo>, Map<Int, Int>) -> Unit = ApplyCapsToDeviceReference(Companion),
    private val releaseCaps: (List<CpuPolicyInfo>) -> Unit = ReleaseCapsToDeviceReference(Companion),
    private val setCoresOnline: (List<Int>, Boolean) -> Unit = SetCoresOnlineToDeviceReference(Companion),
) {
    /** What one run tunes for. */
    data class Session(val pkg: String, val targetFps: Int, val bias: AutoTdpBias)

    /** What the last step saw and did: its frame rate, late frames, action, the caps read back and a stomp. */
    data class Step(val fps: Float?, val late: Int?, val action: String, val capRead: String, val stomp: String?)

    @Volatile var session: Session? = null
        private set

    /** The domains tuned: the CPU policies and the GPU. */
    var policies: List<CpuPolicyInfo> = emptyList()
        private set

    /** Each domain's cap, percent of its selectable max, by policy id. */
    @Volatile var caps: Map<Int, Int> = emptyMap()
        private set

    /** The prime cores the kernel lists offline after a park. */
    @Volatile var parkedCores: List<Int> = emptyList()
        private set

    @Volatile var baseline = EfficiencyBaseline()
        private set

    /** The power-limit line for the readout; null when clean. */
    @Volatile var note: String? = null
        private set

    @Volatile var lastStep: Step? = null
        private set

    /** The regression the last session showed against its baseline, until the self-check takes it. */
    @Volatile var regression: String? = null

    private var rails: Set<ControllerRail> = emptySet()
    private var soc: String? = null
    private var aggressivePark = false
    private var floors = mutableMapOf<Int, Int>()
    private var goodCaps: Map<Int, Int>? = null
    private var fpsReader = FpsReader()
    private val lateWindow = LateFrameWindow()
    private val budget = ThermalBudget()
    private var settle = Linger(SETTLE_TICKS)
    private var settling = false
    private var trimmedOnHeadroom = false
    private var bottomTicks = 0
    private var prime: CpuPolicyInfo? = null
    private var primeCores: List<Int> = emptyList()
    private var ddrAvailable: List<Int> = emptyList()
    private var ddrHwMaxKhz = 0
    private var ddrVoters: List<DdrCap.Voter> = emptyList()
    private var ddrKhz: Int? = null
    private var outcome: SessionOutcome.Accumulator? = null

    /** Starts [next]: from the caps that last held its target, else full clocks. */
    suspend fun start(next: Session, aggressivePark: Boolean) {
        policies = repository.policies()
        soc = repository.socModel()
        rails = DeviceProfiles.forSoc(soc).controllerRails
        this.aggressivePark = aggressivePark
        // Knee memory is keyed by SoC as well as game, bias and target; the efficiency baseline
        // below is not keyed by SoC.
        val memory = if (ControllerRail.KNEE_MEMORY in rails) storage.kneeMemory(KneeMemory.key(next.pkg, next.bias, next.targetFps, soc)) else null
        floors = memory?.floorsById().orEmpty().toMutableMap()
        goodCaps = memory?.goodCapsById()?.takeIf { it.isNotEmpty() }
        baseline = storage.efficiencyBaseline(EfficiencyBaseline.key(next.pkg, next.bias, next.targetFps)) ?: EfficiencyBaseline()
        // A domain missing from the remembered good caps starts at FULL (100 %).
        caps = policies.associate { it.id to (goodCaps?.get(it.id) ?: FULL) }
        fpsReader = FpsReader()
        lateWindow.reset()
        budget.reset()
        settle = Linger(SETTLE_TICKS)
        settling = false
        trimmedOnHeadroom = false
        bottomTicks = 0
        // The prime policy is the CPU policy with the highest selectable max. The GPU is never
        // chosen, and on a tie the first policy listed wins.
        prime = policies.filterNot { it.isGpu }.maxByOrNull { it.selectableMaxFreq }
        // If related_cpus cannot be read, the list is empty and parking stays off for the session.
        primeCores = prime?.let { repository.detector.readText("${it.policyPath}/related_cpus") }
            ?.split(Regex("\\s+"))?.mapNotNull { it.toIntOrNull() }.orEmpty()
        readDdr()
        outcome = SessionOutcome.Accumulator(next.pkg, next.bias, next.targetFps)
        // The session is set only after every field is reset and the first caps are written, so a
        // tick that sees it also sees this session's state.
        session = next
        write()
        PulseLog.i(TAG, "start $next: caps $caps, knee $floors, ${baseline.sessions} sessions learned")
    }

    /** One step: trim while the target holds, raise on a shortfall, shed for heat and power. */
    fun tick(nowMs: Long) {
        val s = session ?: return
        val sample = fpsReader.sample(s.pkg, s.targetFps)
        val late = if (ControllerRail.LATE_FRAME in rails) {
            lateWindow.offer(sample, nowMs)
            lateWindow.drain(nowMs)
        } else null
        val fps = sample?.fps
        // Watts are read only while discharging: 9500 mW gives 9.5 W. While charging or unreadable
        // the draw is null.
        val drawW = BatteryReader.powerMw()?.takeUnless { BatteryReader.charging() }?.div(1000f)
        val heat = if (ControllerRail.ANDROID_THERMAL in rails) thermalHeat() else ThermalBudget.Heat.COOL
        val ceilingW = powerCeilingW(s.bias)
        budget.update(drawW, if (ControllerRail.THERMAL_BUDGET in rails) heat else ThermalBudget.Heat.COOL, ceilingW)
        // Without the POWER_TARGET rail the limit is -1, so `over` below is always false.
        val limitW = if (ControllerRail.POWER_TARGET in rails) budget.limitW(ceilingW) else -1f
        val over = limitW > 0f && budget.slowW > limitW
        val hot = heat == ThermalBudget.Heat.HOT
        // With a target of 60, holding needs at least 58.2 FPS (60 × 0.97). A null FPS never
        // counts as holding.
        val headroom = fps != null && fps >= s.targetFps * AT_TARGET && (late ?: 0) == 0
        // && binds tighter than ||. This is a shortfall when a known FPS is under the target
        // share, or when 3 or more frames were late, even with no FPS reading.
        val short = fps != null && fps < s.targetFps * AT_TARGET || (late ?: 0) >= LATE_RAISE
        // Heat and power win over a shortfall. Settling only holds back trims taken on headroom.
        val action = when {
            hot || over -> TRIM
            short -> RAISE
            headroom && !settling -> TRIM
            else -> HOLD
        }
        val before = caps
        // This records the caps that held the target before this tick changes them.
        if (headroom) goodCaps = before
        when (action) {
            TRIM -> caps = caps.mapValues { (id, pct) ->
                (pct - STEP_PCT).coerceAtLeast(if (hot || over) MIN_PCT else floorOf(id)).coerceAtMost(pct)
            }
            RAISE -> {
                caps = caps.mapValues { (_, pct) -> (pct + STEP_PCT).coerceAtMost(FULL) }
                // The trim before this shortfall went a step too far: the caps now are the knee.
                if (trimmedOnHeadroom && ControllerRail.KNEE_MEMORY in rails) floors.putAll(caps)
            }
        }
        // Only a headroom trim arms knee learning. A trim forced by heat or power never sets a
        // floor.
        trimmedOnHeadroom = action == TRIM && !hot && !over
        // While the Linger, fed each tick with whether this tick raised, reports true, headroom
        // trims wait.
        settling = settle.update(action == RAISE)
        park(action, headroom)
        // Changed caps are written. When nothing changed, the caps are read back and written again
        // if something else moved them.
        val check = if (caps == before) biteCheck() else {
            write()
            null
        }
        lastStep = Step(fps, late, action, check?.readbackPercent.orEmpty(), check?.evidence?.takeIf { check.stomp })
        note = AutoTdpNote.text(hot, over, drawW ?: 0f, ceilingW, s.targetFps, over && ControllerRail.THERMAL_BUDGET in rails, budget.budgetW(ceilingW))
        outcome?.tick(fps, null, drawW, FanCurveController.readSocTempC(), null, action, caps, parkedCores.isNotEmpty(), settling, false, late)
    }

    /** Ends the session: cores back online, caps and DDR released, what was learned stored. */
    suspend fun stop() {
        val s = session ?: return
        // Cleared first, so a tick that starts after this returns at once and writes nothing.
        session = null
        lastStep = null
        // Parked cores come back online before the caps are released.
        if (parkedCores.isNotEmpty()) setCoresOnline(parkedCores, true)
        parkedCores = emptyList()
        releaseCaps(policies)
        // DDR limits are restored only when this session set them.
        if (ddrKhz != null) RootSupport.runRootStatements(DdrCap.restoreStatements(ddrVoters))
        ddrKhz = null
        if (ControllerRail.KNEE_MEMORY in rails) {
            storage.persistKneeMemory(KneeMemory.key(s.pkg, s.bias, s.targetFps, soc), KneeMemory.of(floors, goodCaps, System.currentTimeMillis()))
        }
        storage.persistAutoTdpCaps(s.pkg, capsKhz())
        outcome?.build()?.let { o ->
            PulseLog.i(SessionOutcome.TAG, o.serialize())
            val seen = baseline.observe(o)
            seen.evidence?.let { PulseLog.w(TAG, "${s.pkg} efficiency ${if (seen.rebaselined) "rebaselined" else "regressed"}: $it") }
            // Only a regression sets this. A session without one leaves an earlier value until the
            // self-check takes it.
            if (seen.regressed) regression = seen.evidence
            baseline = seen.baseline
            storage.persistEfficiencyBaseline(EfficiencyBaseline.key(s.pkg, s.bias, s.targetFps), baseline)
        }
        PulseLog.i(TAG, "stop ${s.pkg}: caps released")
    }

    /** Each domain's cap in kHz: the highest step at or under its percent. */
    fun capsKhz(): Map<Int, Int> = policies.associate { p ->
        p.id to (DdrCap.targetKhz(p.supportedFrequencies, p.selectableMaxFreq, caps[p.id] ?: FULL) ?: p.selectableMaxFreq)
    }

    /**
     * With no learned knee, the floor is MIN_PCT.
     */
    private fun floorOf(id: Int) = floors[id] ?: MIN_PCT

    /** Parks the prime cores once their cap has sat at its floor with the target held; a shortfall brings them back. */
    private fun park(action: String, headroom: Boolean) {
        val prime = prime ?: return
        if (!aggressivePark || primeCores.isEmpty()) return
        // This counts consecutive ticks with headroom and the prime cap at its floor. Any other
        // tick resets it to 0.
        bottomTicks = if (headroom && caps[prime.id] == floorOf(prime.id)) bottomTicks + 1 else 0
        // A raise always unparks, and 5 ticks at the bottom park. Otherwise the current state is
        // kept.
        val want = when {
            action == RAISE -> false
            bottomTicks >= PARK_AFTER_TICKS -> true
            else -> parkedCores.isNotEmpty()
        }
        if (want == parkedCores.isNotEmpty()) return
        setCoresOnline(primeCores, !want)
        // The parked set is what the kernel reports offline, not what was asked. If parking did
        // not take, the next tick asks again.
        parkedCores = CpuHotplug.offlineCoresFromRead(RootSupport.runRootCommand(CpuHotplug.READ_CMD)).filter { it in primeCores }
    }

    private fun write() {
        applyCaps(policies, capsKhz())
        // Memory follows the fastest domain: every voter is held to the highest cap's share.
        val ddr = caps.values.maxOrNull()?.takeIf { it < FULL && ddrVoters.isNotEmpty() }
            ?.let { DdrCap.targetKhz(ddrAvailable, ddrHwMaxKhz, it) }
        // Root is called only on a change. A null target restores each voter's original min and
        // max.
        if (ddr == ddrKhz) return
        RootSupport.runRootStatements(if (ddr != null) DdrCap.capStatements(ddrVoters, ddr) else DdrCap.restoreStatements(ddrVoters))
        ddrKhz = ddr
    }

    /** Writes the caps again when something else raised them ([CapBiteCheck]). */
    private fun biteCheck(): CapBiteCheck.Result {
        val actual = repository.detector.readCurrentMaxValues(policies)
        val check = CapBiteCheck.evaluate(
            policies.map { p ->
                PolicyCap(p.id, p == prime && parkedCores.isNotEmpty(), actual[p.id] ?: -1, caps[p.id] ?: FULL, p.selectableMaxFreq)
            },
        )
        if (check.stomp) {
            PulseLog.w(TAG, "caps overwritten (${check.evidence}, read ${check.readbackPercent}): written again")
            applyCaps(policies, capsKhz())
        }
        return check
    }

    /** The DDR domain's steps and voters, with the limits each voter had. */
    private fun readDdr() {
        val root = DdrCap.ROOT
        val out = RootSupport.runRootCommand(
            "cat $root/available_frequencies $root/hw_max_freq 2>/dev/null; " +
                "for d in $root/*/; do echo \"\$d \$(cat \$d/min_freq) \$(cat \$d/max_freq)\"; done 2>/dev/null",
        ).orEmpty().lines()
        ddrAvailable = out.getOrNull(0)?.split(Regex("\\s+"))?.mapNotNull { it.toIntOrNull() }.orEmpty()
        ddrHwMaxKhz = out.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
        ddrVoters = out.drop(2).mapNotNull { line ->
            val (dir, min, max) = line.trim().split(Regex("\\s+")).takeIf { it.size == 3 } ?: return@mapNotNull null
            val name = dir.trimEnd('/').substringAfterLast('/')
            // Names that DdrCap.isSafeName rejects are skipped.
            if (!DdrCap.isSafeName(name)) return@mapNotNull null
            DdrCap.Voter("$root/$name", min.toIntOrNull() ?: return@mapNotNull null, max.toIntOrNull() ?: return@mapNotNull null)
        }
    }

    private fun thermalHeat(): ThermalBudget.Heat {
        val power = context.getSystemService(PowerManager::class.java) ?: return ThermalBudget.Heat.COOL
        // getThermalHeadroom may throw; a failure becomes a null headroom. The forecast looks
        // FORECAST_S seconds ahead.
        return ThermalBudget.heat(power.currentThermalStatus, runCatching { power.getThermalHeadroom(FORECAST_S) }.getOrNull())
    }

    companion object {
        private const val TAG = "PulseAuto"
        /**
         * The tick period is taken from ThermalBudget, so the controller and the budget run on the
         * same period.
         */
        const val TICK_MS = (ThermalBudget.TICK_SEC * 1000).toLong()
        private const val TRIM = "TRIM"
        private const val RAISE = "RAISE"
        private const val HOLD = "HOLD"
        private const val FULL = 100
        private const val MIN_PCT = 30
        private const val STEP_PCT = 10
        /** Rendered FPS at or above this share of the target holds it. */
        private const val AT_TARGET = 0.97f
        /** Late frames in a window that count as a shortfall. */
        private const val LATE_RAISE = 3
        /** Ticks a raise holds further trims off. */
        private const val SETTLE_TICKS = 2
        private const val PARK_AFTER_TICKS = 5
        private const val FORECAST_S = 10

        /** Whether the device's power tuning (watt caps per bias) applies to this SoC. */
        fun appliesOdinPowerTuning(socModel: String?): Boolean = DeviceProfiles.forSoc(socModel).appliesOdinPowerTuning

        /** The package-power ceiling each bias aims under, in watts. */
        fun powerCeilingW(bias: AutoTdpBias): Float = when (bias) {
            AutoTdpBias.EFFICIENT -> 8f
            AutoTdpBias.BALANCED -> 12f
            AutoTdpBias.PERFORMANCE -> 18f
        }

        /** Writes [freqs] (kHz by policy id) as those policies' caps; others are left as they are. */
        fun applyFreqsToDevice(policies: List<CpuPolicyInfo>, freqs: Map<Int, Int>) {
            val statements = PerformanceRepository.capStatements(policies, freqs)
            // There is no root call when there is nothing to write.
            if (statements.isNotEmpty()) RootSupport.runRootStatements(statements)
        }

        /** The controller's caps, written like any other cap. */
        fun applyCapsToDevice(policies: List<CpuPolicyInfo>, caps: Map<Int, Int>) = applyFreqsToDevice(policies, caps)

        /** Every policy back at its selectable max. */
        fun releaseCapsToDevice(policies: List<CpuPolicyInfo>) =
            applyFreqsToDevice(policies, policies.associate { it.id to it.selectableMaxFreq })

        /** Parks ([online] false) or unparks the given cores. */
        fun setCoresOnlineToDevice(cores: List<Int>, online: Boolean) {
            if (cores.isEmpty()) return
            val v = if (online) 1 else 0
            // One sysfs write per core: 1 brings it online, 0 parks it.
            RootSupport.runRootStatements(cores.map { "echo $v > /sys/devices/system/cpu/cpu$it/online" })
            PulseLog.i(TAG, "cores ${cores.joinToString(",")} ${if (online) "online" else "parked"}")
        }
    }
}
