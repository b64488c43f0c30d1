package com.dordenia.pulse.model

/**
 * The fan agent's protocol and health verdict as a pure model. The root script is generated from the
 * same constants ([agentScript]) and started detached by [launchScript].
 *
 * Protocol: the agent reads `"<word> <seq>"` from the target file each loop, pins the duty file to the
 * word (re-asserting whenever the read-back differs), writes a progress line to [REPORT_FILE] every
 * [REPORT_EVERY] loops and an exit summary on leaving. It exits on [STOP], when PULSE's process is gone,
 * when the sequence number has not changed for [FROZEN_LOOPS] loops, when the target file is missing,
 * or when the deadman marker exists. Between loops it waits up to [PERIOD] s on [FIFO].
 */
object FanAgent {
    /**
     * Also the read timeout on FIFO; a write to the FIFO wakes the agent early.
     */
    const val PERIOD = "0.12"

    /** Report cadence: one write per [REPORT_EVERY] loops. */
    const val REPORT_EVERY = 8

    // Lifecycle words written as the target file's first field.
    const val STOP = "stop"
    /**
     * An empty word behaves like PAUSE: the agent leaves the duty file alone and forgets the last
     * written word.
     */
    const val PAUSE = "pause"

    /**
     * Shared with the generated scripts; changing a path here changes the agent contract too.
     */
    const val FIFO = "/data/local/tmp/.pulse_fan_tick"
    const val TARGET_NAME = "fan_target"
    const val REPORT_FILE = "/data/local/tmp/.pulse_fan_rep"
    const val SCRIPT_NAME = "fan_agent.sh"
    const val LAUNCH_NAME = "fan_agent_launch.sh"
    // Holds the agent shell's own $$.
    const val PID_FILE = "/data/local/tmp/.pulse_fan_agent.pid"

    // Health verdict timing and the agent's freeze threshold.
    const val HEARTBEAT_MS = 2_000L
    /**
     * Must exceed HEARTBEAT_MS so one late report does not flip ACTIVE to STALE.
     */
    const val STALE_MS = 2_500L
    const val STARTUP_GRACE_MS = 2_500L
    /**
     * At the period above, 84 unchanged loops is roughly 10 s before the agent treats PULSE as
     * frozen.
     */
    const val FROZEN_LOOPS = 84

    /** Root shell command that kills the agent recorded in [PID_FILE] and removes that file. */
    const val KILL_CMD =
        "P=\$(cat $PID_FILE 2>/dev/null); " +
            "[ -n \"\$P\" ] && grep -q fan_agent /proc/\$P/cmdline 2>/dev/null && kill \$P 2>/dev/null; " +
            "rm -f $PID_FILE"

    /** One parsed report line. */
    data class Report(
        val alive: Boolean,
        val loops: Long,
        val slams: Long,
        val lastSlam: Int?,
        /** Set when `alive == false` ("?" when the field was missing or empty). */
        val exitReason: String?,
    )

    /**
     * Parses the first line of `"alive <loops> <slams> <last>"` or
     * `"exit <loops> <slams> <last> <why>"`; malformed or empty reports yield null.
     */
    fun parseReport(text: String?): Report? {
        /**
         * Only the first line counts; a single space split means doubled spaces produce empty
         * fields that fail the numeric parses.
         */
        val fields = text?.lineSequence()?.firstOrNull()?.trim()?.split(' ') ?: return null
        val loops = fields.getOrNull(1)?.toLongOrNull() ?: return null
        val slams = fields.getOrNull(2)?.toLongOrNull() ?: return null
        /**
         * The last-slam field is empty until the first re-assert, so it is allowed to be missing.
         */
        val lastSlam = fields.getOrNull(3)?.toIntOrNull()
        /**
         * fields always has at least one element here, so indexing 0 cannot throw.
         */
        return when (fields[0]) {
            "alive" -> Report(true, loops, slams, lastSlam, null)
            "exit" -> Report(false, loops, slams, lastSlam, fields.getOrNull(4)?.ifEmpty { null } ?: "?")
            else -> null
        }
    }

    /** Agent health states; only ACTIVE means the agent owns the fan. */
    enum class Verdict { STARTING, ACTIVE, STALE, DEAD, FAILED }

    /**
     * Folds a stream of agent reports into a [Verdict]. Liveness is loop-counter progress: STARTING
     * turns FAILED after [STARTUP_GRACE_MS] without progress, ACTIVE turns STALE after [STALE_MS]
     * without progress, and an exit report makes it DEAD.
     */
    class Health(private val launchedAtMs: Long) {
        var verdict: Verdict = Verdict.STARTING
            private set

        /**
         * STARTING does not own the fan, so nothing should assume the agent is pinning duty until
         * progress is seen.
         */
        val owns: Boolean get() = verdict == Verdict.ACTIVE

        /** Re-asserts counted since the previous progressing report; never negative. */
        var newSlams: Long = 0
            private set

        /** Duty value read back before the last re-assert, updated only when new slams arrived. */
        var lastSlam: Int? = null
            private set

        /** Reason from the agent's exit report. */
        var exitReason: String? = null
            private set

        private var lastLoops = 0L
        private var slamsSeen = 0L
        private var lastProgressMs: Long = launchedAtMs

        /** Folds one poll ([report] null = absent/unparsable) at [nowMs]; returns the new verdict. */
        fun observe(report: Report?, nowMs: Long): Verdict {
            // Cleared on every poll, so a stale, absent or non-progressing poll always reports
            // zero new slams.
            newSlams = 0
            // STALE, DEAD and FAILED are terminal.
            if (verdict != Verdict.STARTING && verdict != Verdict.ACTIVE) return verdict
            // An exit report wins over progress: a final line with a higher loop count still ends
            // in DEAD.
            if (report != null && !report.alive) {
                exitReason = report.exitReason
                verdict = Verdict.DEAD
                return verdict
            }
            // Progress means a strictly higher loop count; a repeated or lower count (e.g. a
            // report left from before a relaunch) does not refresh the heartbeat.
            if (report != null && report.loops > lastLoops) {
                lastLoops = report.loops
                lastProgressMs = nowMs
                // Slams are cumulative in the report, so the delta is taken; clamped at zero in
                // case the counter restarts below what was seen, e.g. 5 seen then 2 reported gives
                // 0.
                newSlams = (report.slams - slamsSeen).coerceAtLeast(0)
                slamsSeen = report.slams
                if (newSlams > 0) lastSlam = report.lastSlam
                verdict = Verdict.ACTIVE
                return verdict
            }
            // No progress this poll: STARTING waits out the grace period, ACTIVE waits out the
            // stale window from the last progress.
            verdict = when (verdict) {
                // Measured from launch, not from the last report, because no progress has happened
                // yet; at exactly 2500 ms it is still STARTING.
                Verdict.STARTING -> if (nowMs - launchedAtMs > STARTUP_GRACE_MS) Verdict.FAILED else Verdict.STARTING
                else -> if (nowMs - lastProgressMs > STALE_MS) Verdict.STALE else Verdict.ACTIVE
            }
            return verdict
        }
    }

    /** The agent script, generated from the contract constants. */
    fun agentScript(dutyPath: String, targetPath: String, pulsePid: Int): String = """
        #!/system/bin/sh
        # PULSE fan agent (generated, master plan 1.4): pins the Custom fan duty to PULSE's target with a
        # $PERIOD s check using shell builtins only. Exits when PULSE dies or freezes, when PULSE writes
        # "$STOP", or when the deadman has fired. It restores nothing itself.
        D='$dutyPath'
        T='$targetPath'
        R=$REPORT_FILE
        F=$FIFO
        X=/data/local/tmp/.pulse_deadman_fired
        P=$pulsePid
        echo ${'$'}${'$'} > $PID_FILE
        [ -p ${'$'}F ] || mkfifo ${'$'}F 2>/dev/null
        n=0; slams=0; last=; lw=; seq=; still=0; why=stopped
        while :; do
          [ -d /proc/${'$'}P ] || { why=pulse-gone; break; }
          [ -f ${'$'}X ] && { why=deadman-fired; break; }
          [ -f "${'$'}T" ] || { why=no-target; break; }
          w=; s=
          read -r w s < "${'$'}T"
          [ "${'$'}w" = $STOP ] && break
          if [ "${'$'}s" = "${'$'}seq" ]; then
            still=${'$'}((still + 1))
            [ ${'$'}still -ge $FROZEN_LOOPS ] && { why=pulse-frozen; break; }
          else
            still=0; seq=${'$'}s
          fi
          if [ "${'$'}w" = $PAUSE ] || [ -z "${'$'}w" ]; then
            lw=
          else
            d=; read -r d < ${'$'}D
            if [ "${'$'}w" != "${'$'}lw" ]; then
              echo "${'$'}w" > ${'$'}D; lw=${'$'}w
            elif [ "${'$'}d" != "${'$'}lw" ]; then
              echo "${'$'}w" > ${'$'}D; slams=${'$'}((slams + 1)); last=${'$'}d
            fi
          fi
          n=${'$'}((n + 1))
          [ ${'$'}((n % $REPORT_EVERY)) -eq 0 ] && echo "alive ${'$'}n ${'$'}slams ${'$'}last" > ${'$'}R
          read -t $PERIOD z <> ${'$'}F || [ ${'$'}? -ge 128 ] || sleep $PERIOD
        done
        echo "exit ${'$'}n ${'$'}slams ${'$'}last ${'$'}why" > ${'$'}R
        rm -f $PID_FILE
    """.trimIndent() + "\n"

    /**
     * The root launcher script: clears the previous report, kills a still-running agent and starts
     * [agentPath] detached with `setsid`, then prints `STARTED`.
     */
    fun launchScript(agentPath: String): String = """
        : > $REPORT_FILE
        chmod 644 $REPORT_FILE
        P=$(cat $PID_FILE 2>/dev/null)
        [ -n "${'$'}P" ] && grep -q fan_agent /proc/${'$'}P/cmdline 2>/dev/null && kill ${'$'}P 2>/dev/null
        setsid sh "$agentPath" </dev/null >/dev/null 2>&1 &
        echo STARTED
    """.trimIndent() + "\n"

    /** The target-file line: `"<word> <seq>"`. */
    fun targetText(word: String, seq: Long): String = "$word $seq\n"
}
