package com.dordenia.pulse.model

/**
 * The Quick Access combo heartbeat agent. One long-lived root `getevent` pipeline
 * judges the controller combo on the device and reports only COUNTS of chord presses
 * plus a periodic heartbeat. Pure constants + script generators: no device I/O, no
 * Android types.
 *
 * Invariants the generated scripts hold:
 *  - the combo is judged from ONE pipeline, which exits on a read failure or when
 *    PULSE's process disappears, then kills its whole process group.
 *  - the PID file is written ONLY by the agent shell itself, and removed by it only
 *    while it still names that shell.
 */
object ComboAgent {
    // Files of the older agent; the launch script stops it and removes them.
    const val LEGACY_PID_FILE = "/data/local/tmp/.pulse_qa_ev.pid"
    /**
     * Removed by the launch script after it stops the legacy loop.
     */
    const val LEGACY_EV_FILE = "/data/local/tmp/.pulse_qa_ev"
    // Script and agent-pid names on /data/local/tmp.
    const val SCRIPT_NAME = "qa_combo_agent.sh"
    const val LAUNCH_NAME = "qa_combo_agent_launch.sh"
    /**
     * Written only by the agent shell itself (its $$); KILL_CMD and launchScript use its value as
     * a process-group id.
     */
    const val PID_FILE = "/data/local/tmp/.pulse_qa_agent.pid"
    /**
     * Holds a single line that the agent overwrites on each beat, fire or exit, so a reader sees
     * only the latest state.
     */
    const val REPORT_FILE = "/data/local/tmp/.pulse_qa_rep"

    /** Stops the running agent (verified by its cmdline) and removes its pid and report files. */
    const val KILL_CMD = "F=/data/local/tmp/.pulse_qa_; P=\$(cat \${F}agent.pid 2>/dev/null); [ -n \"\$P\" ] && grep -q qa_combo_agent /proc/\$P/cmdline 2>/dev/null && kill -TERM -\$P 2>/dev/null; rm -f \${F}agent.pid \${F}rep"

    /** Heartbeat and read-timeout interval of the agent, in seconds. */
    const val HEARTBEAT_SEC = 2
    /** No progress for longer than this while active => STALE. */
    const val STALE_MS = 6500L
    /** No first beat inside this => FAILED. */
    const val STARTUP_GRACE_MS = 4000L
    /** Largest combo the generated agent script supports. */
    const val MAX_KEYS = 8

    // Accepted `getevent -l` key names.
    private val KEY_NAME = Regex("(BTN|KEY)_[A-Z0-9_]{1,32}")

    /** True when [combo] is EXACTLY representable by [agentScript] (nonempty, bounded, key names). */
    fun supports(combo: Set<String>): Boolean =
        combo.isNotEmpty() && combo.size <= MAX_KEYS && combo.all(KEY_NAME::matches)

    /**
     * The per-generation pipeline script: `getevent -l` feeds the judge function, which
     * tracks the pressed state of each combo key. Rising edges (combo newly complete)
     * bump the fire count; the report file gets a start beat, a periodic beat and a
     * final exit line.
     */
    fun agentScript(combo: Set<String>, pulsePid: Int): String {
        // Keys are interpolated straight into a shell case, so only names matching KEY_NAME are
        // accepted.
        require(supports(combo)) { "unsupported combo for the agent: $combo" }
        // Sorting makes the hold-variable index of each key stable for a given set.
        val keys = combo.sorted()
        val holdVars = keys.indices.joinToString(" ") { "h$it=0;" }
        // Each case line sets that key's hold flag to 1 on press or repeat and to 0 on UP or a
        // zero value.
        val cases = keys.mapIndexed { i, k -> "        $k) h$i=\$x ;;" }.joinToString("\n")
        // The combo is complete when every hold flag is 1, that is, when the sum equals keys.size.
        // Example: three keys give "h0 + h1 + h2", which must reach 3.
        val sum = keys.indices.joinToString(" + ") { "h$it" }
        return """
            |#!/system/bin/sh
            |# PULSE Quick Access combo agent (generated, master plan 1.6): judges the controller combo from one
            |# getevent pipeline and reports only a count of chord presses. Exits when PULSE's process is gone.
            |G=${'$'}1
            |P=$pulsePid
            |R=$REPORT_FILE
            |echo ${'$'}${'$'} > $PID_FILE
            |judge() {
            |  n=0; f=0; was=0; why=eof; nb=${'$'}((SECONDS + $HEARTBEAT_SEC))
            |  $holdVars
            |  echo "alive ${'$'}G 0 0" > ${'$'}R
            |  while :; do
            |    read -t $HEARTBEAT_SEC -r d t c v
            |    r=${'$'}?
            |    if [ ${'$'}r -eq 0 ]; then
            |      case "${'$'}v" in UP|00000000) x=0 ;; *) x=1 ;; esac
            |      case "${'$'}c" in
            |$cases
            |      esac
            |      if [ ${'$'}(($sum)) -eq ${keys.size} ]; then now=1; else now=0; fi
            |      if [ ${'$'}now = 1 ] && [ ${'$'}was = 0 ]; then f=${'$'}((f + 1)); echo "alive ${'$'}G ${'$'}n ${'$'}f" > ${'$'}R; fi
            |      was=${'$'}now
            |    elif [ ${'$'}r -lt 128 ]; then
            |      break
            |    fi
            |    [ -d /proc/${'$'}P ] || { why=pulse-gone; break; }
            |    if [ ${'$'}SECONDS -ge ${'$'}nb ]; then
            |      n=${'$'}((n + 1)); nb=${'$'}((SECONDS + $HEARTBEAT_SEC)); echo "alive ${'$'}G ${'$'}n ${'$'}f" > ${'$'}R
            |    fi
            |  done
            |  echo "exit ${'$'}G ${'$'}n ${'$'}f ${'$'}why" > ${'$'}R
            |  q=; read -r q < $PID_FILE 2>/dev/null
            |  [ "${'$'}q" = "${'$'}${'$'}" ] && rm -f $PID_FILE
            |  kill -TERM 0
            |}
            |getevent -l 2>/dev/null | grep --line-buffered -a EV_KEY | judge
        """.trimMargin() + "\n"
    }

    /**
     * The launch shell: stop any running agent (verified by its cmdline, group kill),
     * stop a legacy loop and remove its files, reset the report file, then detach the
     * per-generation agent.
     */
    fun launchScript(agentPath: String, generation: Long): String = """
        P=${'$'}(cat $PID_FILE 2>/dev/null)
        [ -n "${'$'}P" ] && grep -q qa_combo_agent /proc/${'$'}P/cmdline 2>/dev/null && kill -TERM -${'$'}P 2>/dev/null
        L=${'$'}(cat $LEGACY_PID_FILE 2>/dev/null)
        [ -n "${'$'}L" ] && grep -q pulse_qa_ev /proc/${'$'}L/cmdline 2>/dev/null && kill ${'$'}L ${'$'}(pgrep -P ${'$'}L) 2>/dev/null
        rm -f $LEGACY_PID_FILE $LEGACY_EV_FILE
        : > $REPORT_FILE
        chmod 644 $REPORT_FILE
        setsid sh "$agentPath" $generation </dev/null >/dev/null 2>&1 &
        echo STARTED
    """.trimIndent() + "\n"

    /** A parsed report beat. */
    data class Report(val alive: Boolean, val generation: Long, val beats: Long, val fires: Long, val exitReason: String?)

    /** `alive <g> <n> <f>` / `exit <g> <n> <f> <reason>` -> Report, anything else null. */
    fun parseReport(text: String?): Report? {
        /**
         * Only the first line counts; a truncated or empty report yields null rather than a
         * partial Report.
         */
        val parts = text?.lineSequence()?.firstOrNull()?.trim()?.split(' ') ?: return null
        val gen = parts.getOrNull(1)?.toLongOrNull() ?: return null
        val beats = parts.getOrNull(2)?.toLongOrNull() ?: return null
        val fires = parts.getOrNull(3)?.toLongOrNull() ?: return null
        /**
         * parts[0] exists here because split always returns at least one element.
         */
        return when (parts[0]) {
            "alive" -> Report(true, gen, beats, fires, null)
            "exit" -> Report(false, gen, beats, fires, parts.getOrNull(4)?.ifEmpty { "?" } ?: "?")
            else -> null
        }
    }

    enum class Verdict { STARTING, ACTIVE, STALE, DEAD, FAILED }

    /**
     * Verdict state machine over parsed reports of one agent generation. Progress is a
     * rising beat or fire count; no first progress within [STARTUP_GRACE_MS] => FAILED,
     * no progress for [STALE_MS] while active => STALE, an exit line => DEAD.
     */
    class Health(private val generation: Long, private val launchedAtMs: Long) {
        /**
         * Only STARTING and ACTIVE are left by observe; STALE, DEAD and FAILED are terminal for
         * this generation.
         */
        var verdict = Verdict.STARTING
            private set
        var activeSinceMs: Long? = null
            private set
        var exitReason: String? = null
            private set
        /** Fires credited by the latest observation: the delta over the highest count seen. */
        var newFires = 0L
            private set
        /**
         * -1 makes a first beat count of 0 (the start line) count as progress.
         */
        private var lastBeats = -1L
        private var lastProgressMs = launchedAtMs
        private var firesSeen = 0L

        fun observe(report: Report?, nowMs: Long): Verdict {
            // Reset first, so a terminal or stale call never credits the same fires twice.
            newFires = 0L
            if (verdict != Verdict.STARTING && verdict != Verdict.ACTIVE) return verdict
            // A report from another generation is treated like no report, so a previous agent's
            // leftover lines can't move this verdict.
            val mine = report?.takeIf { it.generation == generation }
            if (mine != null && !mine.alive) {
                exitReason = mine.exitReason
                verdict = Verdict.DEAD
                return verdict
            }
            // Counts rise monotonically, so only a higher count is progress; a repeated line is
            // ignored.
            if (mine != null && (mine.beats > lastBeats || mine.fires > firesSeen)) {
                lastBeats = maxOf(lastBeats, mine.beats)
                lastProgressMs = nowMs
                // Only the excess over the highest count seen is credited. Example: firesSeen 3
                // and the report says 5, so newFires is 2.
                newFires = (mine.fires - firesSeen).coerceAtLeast(0)
                firesSeen = maxOf(firesSeen, mine.fires)
                // Set once, on the first progress.
                if (verdict == Verdict.STARTING) activeSinceMs = nowMs
                verdict = Verdict.ACTIVE
                return verdict
            }
            verdict = when (verdict) {
                // The grace window is measured from launch; STALE is measured from the last
                // progress. Example: launched at 0 with no beat by 4001 ms gives FAILED; the last
                // beat at 10000 with no progress by 16501 ms gives STALE.
                Verdict.STARTING -> if (nowMs - launchedAtMs > STARTUP_GRACE_MS) Verdict.FAILED else Verdict.STARTING
                else -> if (nowMs - lastProgressMs > STALE_MS) Verdict.STALE else Verdict.ACTIVE
            }
            return verdict
        }
    }
}
