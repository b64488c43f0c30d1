package com.dordenia.pulse.model

/**
 * Online watchdog over [DiagnosticsSnapshot] and [DiagLive].
 *
 * State is an edge detector per rule: emit rule-detail on RISING, clear on FALLING.
 * A silenced rule never arms its edge. The auto-TDP-oscillation rule grants a short
 * warm-start grace after a fresh gate close or a foreground-package switch so the
 * settling act changes are not flagged as oscillation.
 */
class SelfDiagnostics(private val ctx: DiagDeviceContext) {

    private val thermalDebounce = Debouncer(THERMAL_SUSTAIN)
    private val thermalEdge = EdgeDetector()
    private val parkDebounce = Debouncer(PARK_SUSTAIN)
    private val parkEdge = EdgeDetector()
    private val storeEdge = EdgeDetector()

    // auto-TDP oscillation: window of act flips + a tick grace on warm-start/return.
    private val oscWindow = SlidingWindowCounter(OSC_WINDOW)
    private val oscEdge = EdgeDetector()
    private val fanOscWindow = SlidingWindowCounter(FAN_OSC_WINDOW)
    private val fanOscEdge = EdgeDetector()
    private var lastAutoPkg: String? = null
    private var lastAutoOn: Boolean? = null
    private var oscGraceLeft = 0
    private var lastNonHoldAct: String? = null

    // playability-collapse: fps far below target with jank, caps held low and the
    // domain working. Windowed so a short blip that heals never latches.
    private val playabilityWindow = SlidingWindowCounter(PLAYABILITY_WINDOW)
    private val playabilityEdge = EdgeDetector()

    // settle-stuck: walled but fps below target while the CPU thread peak is present
    // (>= 0) and below the saturation threshold.
    private val settleStuckWindow = SlidingWindowCounter(SETTLE_STUCK_WINDOW)
    private val settleStuckEdge = EdgeDetector()

    // park-flap: rapid alternation of the parked signal within the window.
    private val parkFlapWindow = SlidingWindowCounter(PARK_FLAP_WINDOW)
    private val parkFlapEdge = EdgeDetector()
    private var lastParked: Boolean? = null

    // Rules fed by live signals. Most are debounced over a sustain count before
    // they reach their edge; restore-miss and efficiency-regression are raw.
    private val capStompDebounce = Debouncer(CAP_STOMP_SUSTAIN)
    private val capStompEdge = EdgeDetector()
    private val fanStrandDebounce = Debouncer(FAN_STRAND_SUSTAIN)
    private val fanStrandEdge = EdgeDetector()
    private val rootFailDebounce = Debouncer(ROOT_FAIL_SUSTAIN)
    private val rootFailEdge = EdgeDetector()
    private val comboWedgeDebounce = Debouncer(COMBO_WEDGE_SUSTAIN)
    private val comboWedgeEdge = EdgeDetector()
    private val restoreMissEdge = EdgeDetector()
    private val efficiencyRegEdge = EdgeDetector()

    /** AutoTDP just woke from re-gate: skip oscillation accounting for a few ticks. */
    fun noteWake() = startOscGrace()

    private fun startOscGrace() {
        oscWindow.clear()
        // Clearing the baseline means the first RAISE or TRIM after the grace only sets
        // lastNonHoldAct and never counts as a flip.
        lastNonHoldAct = null // the first post-grace act is a fresh baseline, never a flip
        oscGraceLeft = OSC_WARMSTART_GRACE
    }

    /**
     * This overload passes a default DiagLive(), so the live-signal rules see its default values.
     */
    fun tick(s: DiagnosticsSnapshot, tick: Long): List<DiagEmit> = tick(s, DiagLive(), tick)

    fun tick(s: DiagnosticsSnapshot, live: DiagLive, tick: Long): List<DiagEmit> {
        // Rules run in a fixed order, so emits within one tick always come out in that order.
        val out = ArrayList<DiagEmit>(2)

        // thermal storm — SAFETY, debounced over THERMAL_SUSTAIN ticks.
        val thermalRaw = s.cT >= THERMAL_HOT_C || s.gT >= THERMAL_HOT_C
        // The silence check sits inside the edge input, so silencing an active rule yields a
        // FALLING clear and a silenced rule never rises.
        when (thermalEdge.update(thermalDebounce.update(thermalRaw) &&
                !DiagnosticsExpectation.isSilenced("thermal-storm", ctx))) {
            DiagEdge.RISING -> out += DiagEmit(false, "thermal-storm", DiagSeverity.SAFETY, "cT=${s.cT},gT=${s.gT}")
            DiagEdge.FALLING -> out += DiagEmit(true, "thermal-storm", DiagSeverity.SAFETY, "")
            null -> {}
        }

        // stranded idle-park — parked with no frames, debounced over PARK_SUSTAIN ticks.
        val parkFull = s.parked && s.fps <= 0f
        when (parkEdge.update(parkDebounce.update(parkFull) &&
                !DiagnosticsExpectation.isSilenced("stranded-park", ctx))) {
            DiagEdge.RISING -> out += DiagEmit(false, "stranded-park", DiagSeverity.SAFETY,
                "parked=${s.parked},fps=${s.fps}")
            DiagEdge.FALLING -> out += DiagEmit(true, "stranded-park", DiagSeverity.SAFETY, "")
            null -> {}
        }

        // store corruption — CORRECTNESS, one occurrence is enough (no sustain).
        when (storeEdge.update(!s.storeOk && !DiagnosticsExpectation.isSilenced("store-corrupt", ctx))) {
            DiagEdge.RISING -> out += DiagEmit(false, "store-corrupt", DiagSeverity.CORRECTNESS, "storeOk=false")
            DiagEdge.FALLING -> out += DiagEmit(true, "store-corrupt", DiagSeverity.CORRECTNESS, "")
            null -> {}
        }

        // Oscillation bookkeeping: the grace restarts on a fresh gate close and on a
        // foreground-package switch while auto is on.
        val gateJustClosed = lastAutoOn == false && s.autoOn
        // Fires on the tick auto turns on after being seen off; the first tick ever (lastAutoOn
        // null) does not start a grace.
        if (gateJustClosed) startOscGrace()
        // A package switch restarts the grace only when auto was already on last tick, so the
        // gate-close case is not handled twice.
        if (s.autoOn && lastAutoOn == true && lastAutoPkg != null && s.pkg != lastAutoPkg) startOscGrace()
        // lastAutoPkg is kept while auto is off, so returning to the same package after re-gating
        // is not a switch.
        if (s.autoOn) lastAutoPkg = s.pkg
        lastAutoOn = s.autoOn

        // auto-TDP oscillation — CORRECTNESS, N act-flips in window; flips during grace are not counted.
        val flipped = registerActFlip(s.act)
        // Grace is consumed one tick at a time even when no flip happened, so a 20-tick grace
        // always spans 20 ticks; flips seen then still update lastNonHoldAct but feed false into
        // the window.
        val flipsIn = if (oscGraceLeft > 0) { oscGraceLeft--; false } else flipped
        val flips = oscWindow.update(flipsIn)
        when (oscEdge.update(flips >= OSC_FLIPS && !DiagnosticsExpectation.isSilenced("autotdp-oscillation", ctx))) {
            DiagEdge.RISING -> out += DiagEmit(false, "autotdp-oscillation", DiagSeverity.CORRECTNESS, "flips=$flips,window=$OSC_WINDOW")
            DiagEdge.FALLING -> out += DiagEmit(true, "autotdp-oscillation", DiagSeverity.CORRECTNESS, "")
            null -> {}
        }

        // fan oscillation — CORRECTNESS, observed fan-mode changes in window.
        val fanFlip = registerFanFlip(s.fanMode)
        val fanFlips = fanOscWindow.update(fanFlip)
        when (fanOscEdge.update(fanFlips >= FAN_OSC_CHANGES && !DiagnosticsExpectation.isSilenced("fan-oscillation", ctx))) {
            DiagEdge.RISING -> out += DiagEmit(false, "fan-oscillation", DiagSeverity.CORRECTNESS, "changes=$fanFlips,window=$FAN_OSC_WINDOW")
            DiagEdge.FALLING -> out += DiagEmit(true, "fan-oscillation", DiagSeverity.CORRECTNESS, "")
            null -> {}
        }

        // playability collapse — cap bites + jank + fps well under target, domain working.
        val playable = domainWorking(s)
        // Example: tgt=60 gives a bound of 36 fps; fps=30 with jank and a cap of 50% strangles,
        // fps=0 never does because zero fps is the stranded-park case.
        val strangled = s.autoOn && s.tgt > 0 && s.fps > 0f && s.fps < s.tgt * PLAYABILITY_FRAC &&
            s.jank >= 1 && capsHeldLow(s.caps) && playable
        // The counter's value is compared with PLAYABILITY_TICKS, 8 of the 10-tick window, so a
        // blip that heals does not latch.
        val strangleStreak = playabilityWindow.update(strangled)
        when (playabilityEdge.update(strangleStreak >= PLAYABILITY_TICKS && !DiagnosticsExpectation.isSilenced("playability-collapse", ctx))) {
            DiagEdge.RISING -> out += DiagEmit(false, "playability-collapse", DiagSeverity.SAFETY,
                "fps=${s.fps},tgt=${s.tgt},minCap=${minCapPercent(s.caps)},jank=${s.jank}")
            DiagEdge.FALLING -> out += DiagEmit(true, "playability-collapse", DiagSeverity.SAFETY, "")
            null -> {}
        }

        // settle stuck — walled yet fps<target with CPU present and thread below saturation.
        val stuck = s.autoOn && s.walled && s.tgt > 0 && s.fps > 0f &&
            s.fps < s.tgt * SETTLE_BELOW_FRAC && s.cpuPk >= 0 && s.cpuPk < SETTLE_WALL_PK
        val stuckStreak = settleStuckWindow.update(stuck)
        when (settleStuckEdge.update(stuckStreak >= SETTLE_STUCK_TICKS && !DiagnosticsExpectation.isSilenced("settle-stuck", ctx))) {
            DiagEdge.RISING -> out += DiagEmit(false, "settle-stuck", DiagSeverity.CORRECTNESS,
                "walled=true,cpuPk=${s.cpuPk},fps=${s.fps},tgt=${s.tgt}")
            DiagEdge.FALLING -> out += DiagEmit(true, "settle-stuck", DiagSeverity.CORRECTNESS, "")
            null -> {}
        }

        // park-flap — idle-park rapid alternation.
        val parkFlips = parkFlapWindow.update(registerParkFlip(s.parked))
        when (parkFlapEdge.update(parkFlips >= PARK_FLAP_CHANGES && !DiagnosticsExpectation.isSilenced("park-flap", ctx))) {
            DiagEdge.RISING -> out += DiagEmit(false, "park-flap", DiagSeverity.CORRECTNESS,
                "flips=$parkFlips,window=$PARK_FLAP_WINDOW")
            DiagEdge.FALLING -> out += DiagEmit(true, "park-flap", DiagSeverity.CORRECTNESS, "")
            null -> {}
        }

        // --- live-signal rules ---
        edge(out, capStompEdge, capStompDebounce.update(live.capStomp), "cap-not-biting",
            DiagSeverity.CORRECTNESS) { live.capStompEvidence }
        edge(out, fanStrandEdge, fanStrandDebounce.update(live.fanStrand), "fan-strand",
            DiagSeverity.SAFETY) { live.fanStrandEvidence }
        edge(out, rootFailEdge, rootFailDebounce.update(live.rootFail), "root-failure",
            DiagSeverity.SAFETY) { "fails=${live.rootFailCount}" }
        edge(out, comboWedgeEdge, comboWedgeDebounce.update(live.comboWedge), "combo-wedge",
            DiagSeverity.CORRECTNESS) { "producer-dead" }
        // Restore-miss and efficiency-regression feed their edge raw, so one tick raises and the
        // next quiet tick clears.
        edge(out, restoreMissEdge, live.restoreMiss, "restore-miss",
            DiagSeverity.SAFETY) { live.restoreMissEvidence }
        edge(out, efficiencyRegEdge, live.efficiencyReg, "efficiency-regression",
            DiagSeverity.EFFICIENCY) { live.efficiencyRegEvidence }

        return out
    }

    private fun registerActFlip(act: String): Boolean {
        // Any act other than RAISE or TRIM (for example a hold) is skipped and leaves the baseline
        // untouched, so RAISE, hold, TRIM still counts as one flip.
        if (act != "RAISE" && act != "TRIM") return false
        val flip = lastNonHoldAct != null && lastNonHoldAct != act
        lastNonHoldAct = act
        return flip
    }

    private var lastFanMode: Int = FAN_MODE_NONE

    /** Observed fan-mode change since the last known mode; unknown readings are ignored. */
    private fun registerFanFlip(fanMode: Int): Boolean {
        // An unreadable reading neither counts nor replaces the baseline; mode 2, unknown, 2 is no
        // change.
        if (fanMode == FAN_MODE_UNKNOWN) { return false }
        // FAN_MODE_NONE means no baseline yet, so the first readable mode never counts as a
        // change.
        val flip = lastFanMode != FAN_MODE_NONE && lastFanMode != fanMode
        lastFanMode = fanMode
        return flip
    }

    private fun registerParkFlip(parked: Boolean): Boolean {
        // The first observation only seeds lastParked; it is never a flip.
        val flip = lastParked != null && lastParked != parked
        lastParked = parked
        return flip
    }

    /**
     * Takes the integer after the first ':' in each comma-separated entry; entries without ':' or
     * with a non-number are dropped, and with none left the result is null.
     */
    private fun minCapPercent(caps: String): Int? = caps.split(',')
        .mapNotNull { it.substringAfter(':', "").toIntOrNull() }.minOrNull()

    /**
     * No parseable cap maps to Int.MAX_VALUE, so missing caps never count as held low.
     */
    private fun capsHeldLow(caps: String): Boolean = (minCapPercent(caps) ?: Int.MAX_VALUE) <= CAPS_LOW_PCT

    // The domain counts as working when the GPU is busy enough or a CPU thread peaks
    // high enough; with neither readback present (both < 0) it is treated as working.
    private fun domainWorking(s: DiagnosticsSnapshot): Boolean {
        // With both readbacks absent (< 0) the domain counts as working, so missing telemetry does
        // not block the playability rule.
        val gpuDead = s.gpuB < 0 && s.cpuPk < 0
        return gpuDead || s.gpuB >= PLAYABILITY_GPU_BUSY || s.cpuPk >= PLAYABILITY_CPU_PEAK
    }

    /**
     * One rule edge: arms while [active] and the rule is not silenced, emits the
     * evidence on RISING and a clear on FALLING.
     */
    private inline fun edge(
        out: MutableList<DiagEmit>,
        detector: EdgeDetector,
        active: Boolean,
        rule: String,
        severity: DiagSeverity,
        evidence: () -> String
    ) {
        val gated = active && !DiagnosticsExpectation.isSilenced(rule, ctx)
        when (detector.update(gated)) {
            // The evidence lambda is only called on RISING, so building it costs nothing on other
            // ticks.
            DiagEdge.RISING -> out += DiagEmit(false, rule, severity, evidence())
            DiagEdge.FALLING -> out += DiagEmit(true, rule, severity, "")
            null -> {}
        }
    }

    companion object {
        const val THERMAL_HOT_C = 90
        const val THERMAL_SUSTAIN = 5        // ticks
        const val PARK_SUSTAIN = 3           // ticks
        const val CAP_STOMP_SUSTAIN = 3      // ticks
        const val FAN_STRAND_SUSTAIN = 3     // ticks
        const val ROOT_FAIL_SUSTAIN = 3      // ticks — not a single flaky probe
        const val COMBO_WEDGE_SUSTAIN = 5    // ticks
        const val OSC_WINDOW = 20            // diag ticks
        const val OSC_FLIPS = 6              // RAISE<->TRIM flips in window
        const val OSC_WARMSTART_GRACE = 20   // diag ticks after wake/gate close/pkg-switch
        const val FAN_OSC_WINDOW = 10        // diag ticks
        const val FAN_OSC_CHANGES = 4        // observed fan-mode changes in window
        /**
         * Int.MIN_VALUE stays apart from every real mode and from FAN_MODE_UNKNOWN.
         */
        private const val FAN_MODE_NONE = Int.MIN_VALUE // sentinel: no baseline yet
        private const val FAN_MODE_UNKNOWN = -1         // fan mode unreadable — never counted
        const val PLAYABILITY_WINDOW = 10    // diag ticks
        const val PLAYABILITY_TICKS = 8      // strangled ticks that count as a collapse
        const val PLAYABILITY_FRAC = 0.60f   // fps below this fraction of target
        const val CAPS_LOW_PCT = 60          // a cap at or below this percent counts as held low
        const val PLAYABILITY_GPU_BUSY = 30  // GPU %busy at or above this = domain working
        const val PLAYABILITY_CPU_PEAK = 50  // thread-max % at or above this = domain working
        const val SETTLE_STUCK_WINDOW = 30   // diag ticks
        const val SETTLE_STUCK_TICKS = 20    // stuck ticks that count
        const val SETTLE_BELOW_FRAC = 0.97f  // fps below this fraction of target
        const val SETTLE_WALL_PK = 90        // thread-max % below this = not saturated
        const val PARK_FLAP_WINDOW = 30      // diag ticks
        const val PARK_FLAP_CHANGES = 6      // parked flips that count as a park loop
    }
}
