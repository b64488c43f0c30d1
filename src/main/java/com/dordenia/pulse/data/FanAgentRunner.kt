package com.dordenia.pulse.data

import com.dordenia.pulse.model.FanAgent
import com.dordenia.pulse.root.RootSupport
import java.io.File

/**
 * Drives the [FanAgent] root watchdog from the app side: generates both
 * scripts, launches the agent through [RootSupport], pushes targets, reads
 * its report file and decides — from the pure [FanAgent.Health] model —
 * whether the in-app 120 ms loop still owns the fan.
 */
class FanAgentRunner(
    private val scriptDir: File,
    private val pulsePid: Int,
    private val reportFile: File = File(FanAgent.REPORT_FILE),
    private val dutyPath: String = FanController.FAN_DUTY_PATH,
    /** Launches an agent script under the root channel. Returns false on failure. */
    launch: ((File) -> Boolean)? = null,
    /** Kills the agent recorded in the pid file and removes that file. */
    private val kill: () -> Unit = {
        RootSupport.runRootCommand(
            "P=\$(cat ${FanAgent.PID_FILE} 2>/dev/null); " +
                "[ -n \"\$P\" ] && grep -q fan_agent /proc/\$P/cmdline 2>/dev/null && kill \$P 2>/dev/null; " +
                "rm -f ${FanAgent.PID_FILE}")
    },
    private val log: (warn: Boolean, msg: String) -> Unit = { warn, msg ->
        if (warn) PulseLog.w(TAG, msg) else PulseLog.d(TAG, msg)
    },
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
    /** Message slams newly counted via the report file, with the last slam value. */
    data class Slams(val count: Long, val lastValue: Int?)

    private val launch: (File) -> Boolean = launch ?: { script ->
        val r = RootSupport.runScriptFileResult(scriptDir, FanAgent.LAUNCH_NAME,
            FanAgent.launchScript(script.absolutePath))
        /**
         * Success means the launch output contains STARTED. An empty or failed result counts as a
         * refused launch.
         */
        r.getOrNull()?.contains("STARTED") == true
    }

    private val targetFile = File(scriptDir, FanAgent.TARGET_NAME)
    private var health: FanAgent.Health? = null
    private var armed = false
    private var failures = 0
    private var nextLaunchAtMs = 0L
    private var lastWord: String? = null
    private var lastWriteMs = 0L
    private var seq = 0L
    private var everReadReport = false
    private var lastReadError: String? = null

    /** True while the agent can be trusted to own the fan. */
    @Volatile
    var owns = false
        private set

    /** Non-null once the agent gave up for this run (e.g. report unreadable). */
    @Volatile
    var disabledReason: String? = null
        private set

    /** Allows [ensureStarted] to launch the agent. */
    @Synchronized
    fun arm() {
        armed = true
    }

    private val live: Boolean
        get() = health?.let { it.verdict == FanAgent.Verdict.STARTING || it.verdict == FanAgent.Verdict.ACTIVE } == true

    /**
     * Launches the agent when armed, not disabled, not already live and
     * past the backoff window. Never throws; every failure path counts
     * towards giving up.
     */
    @Synchronized
    fun ensureStarted(nowMs: Long, duty: Int) {
        if (!armed || disabledReason != null || live || nowMs < nextLaunchAtMs)
            return
        try {
            writeTarget(duty.toString(), nowMs)
            val script = File(scriptDir, FanAgent.SCRIPT_NAME).also {
                writeWorldReadable(it, FanAgent.agentScript(dutyPath, targetFile.absolutePath, pulsePid))
                // Execute permission is given to all users, not only the owner, for the same
                // reason.
                it.setExecutable(true, false)
            }
            // A fresh Health is set before launching so that live is already true; a launch that
            // throws or is refused resets health to null in the catch block.
            health = FanAgent.Health(nowMs)
            if (!launch(script))
                throw IllegalStateException("launch refused by the root channel")
            log(false, "agent launched (duty=$duty)")
        } catch (t: Throwable) {
            health = null
            owns = false
            fail(nowMs, "launch failed: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    /**
     * Reads the report and runs one watchdog evaluation. Returns a [Slams]
     * delta when new message slams were counted.
     */
    @Synchronized
    fun poll(nowMs: Long): Slams? {
        val h = health ?: return null
        // Polling happens only in STARTING or ACTIVE; after STALE, DEAD or FAILED, health stays
        // but is not observed again until the next launch replaces it.
        if (!live) return null
        val before = h.verdict
        val verdict = h.observe(readReport(), nowMs)
        // owns is copied from the model after each observation and read without the lock through
        // @Volatile.
        owns = h.owns
        if (verdict == FanAgent.Verdict.ACTIVE && before == FanAgent.Verdict.STARTING) {
            log(false, "agent active: the 120 ms duty check left the root channel")
        }
        return when (verdict) {
            FanAgent.Verdict.STALE, FanAgent.Verdict.DEAD, FanAgent.Verdict.FAILED -> {
                // kill runs before any failure handling, so a relaunch never starts while the old
                // agent is still running.
                try { kill() } catch (_: Throwable) {}
                val why = when (verdict) {
                    FanAgent.Verdict.DEAD -> "exited (${h.exitReason})"
                    FanAgent.Verdict.STALE -> "went quiet"
                    else -> "never reported" + (lastReadError?.let { " (report $it)" } ?: "")
                }
                // A report that was never readable disables the agent for
                // the rest of the run; any other failure goes through the
                // backoff instead.
                if (verdict == FanAgent.Verdict.FAILED && !everReadReport) {
                    disable("report unreadable from the app" +
                        (lastReadError?.let { ": $it" } ?: ""))
                } else {
                    fail(nowMs, why)
                }
                null
            }
            else -> h.newSlams.takeIf { it > 0 }?.let { Slams(it, h.lastSlam) }
        }
    }

    /** Writes a new duty word unless identical to the last one (dedupe). */
    @Synchronized
    fun setDuty(duty: Int, nowMs: Long) {
        // While paused, duty changes are dropped; only resume leaves the pause state.
        if (!live || lastWord == FanAgent.PAUSE) return
        writeTargetIfChanged(duty.toString(), nowMs)
    }

    @Synchronized
    fun pause(nowMs: Long) {
        if (!live) return
        writeTargetIfChanged(FanAgent.PAUSE, nowMs)
    }

    @Synchronized
    fun resume(duty: Int, nowMs: Long) {
        // Resume writes unconditionally, since its duty can equal the word that was last written
        // before the pause.
        if (!live || lastWord != FanAgent.PAUSE) return
        writeTarget(duty.toString(), nowMs)
    }

    /**
     * App-side target liveness: rewrites the last word once it is at least
     * 2 s old while the agent is live. No-op before any word was pushed.
     */
    @Synchronized
    fun heartbeat(nowMs: Long) {
        val word = lastWord ?: return
        if (!live) return
        // A word is rewritten once it is at least 2000 ms old, for example one written at 10 000
        // ms is written again at the first heartbeat at or after 12 000 ms.
        if (nowMs - lastWriteMs >= 2000L) writeTarget(word, nowMs)
    }

    /**
     * Stops the agent for a normal hand-back: writes `stop`, waits briefly
     * for the report to show the agent exited, then hard-kills whatever is
     * left. Never throws.
     */
    @Synchronized
    fun stop(reason: String) {
        armed = false
        val h = health
        // Without a launched agent there is nothing to stop, but armed is still cleared so that
        // ensureStarted cannot launch later.
        if (h == null) return
        health = null
        owns = false
        try {
            writeTarget(FanAgent.STOP, System.currentTimeMillis())
        } catch (_: Throwable) {}
        val exited = (0 until STOP_WAIT_STEPS).any {
            // Each step returns as soon as the report shows the agent not alive, otherwise sleeps
            // 50 ms and tries again; 8 steps give the agent at most about 400 ms to exit on its
            // own before kill runs.
            readReport()?.let { r -> !r.alive } == true || run { sleep(STOP_WAIT_STEP_MS); false }
        }
        try { kill() } catch (_: Throwable) {}
        // Clearing the last word makes heartbeat a no-op until the next push.
        lastWord = null
        log(false, "agent stopped ($reason" +
            (if (h.verdict == FanAgent.Verdict.ACTIVE && !exited) ", killed" else "") + ")")
    }

    private fun fail(nowMs: Long, why: String) {
        failures++
        owns = false
        if (failures >= MAX_FAILURES) {
            disable("gave up after $failures failures, last: $why")
        } else {
            // The backoff grows linearly with the failure count: 30 s after the first failure, 60
            // s after the second, up to 120 s after the fourth. The fifth failure disables the
            // agent instead.
            nextLaunchAtMs = nowMs + RELAUNCH_BACKOFF_MS * failures
            log(true, "agent ended: $why - the in-app 120 ms check took over " +
                "(retry in ${RELAUNCH_BACKOFF_MS * failures / 1000} s)")
        }
    }

    private fun disable(why: String) {
        disabledReason = why
        owns = false
        log(true, "agent disabled for this run: $why - the in-app 120 ms check stays on")
    }

    private fun readReport(): FanAgent.Report? = try {
        val text = reportFile.readText()
        everReadReport = true
        lastReadError = null
        FanAgent.parseReport(text)
    } catch (t: Throwable) {
        // Only the exception class name is kept; it is reported when the agent ends as FAILED.
        lastReadError = t.javaClass.simpleName
        null
    }

    private fun writeTargetIfChanged(word: String, nowMs: Long) {
        if (word != lastWord) writeTarget(word, nowMs)
    }

    private fun writeTarget(word: String, nowMs: Long) {
        // The sequence number rises on every write, including rewrites of the same word, so each
        // heartbeat still produces different file content.
        seq++
        val tmp = File(scriptDir, "fan_target.tmp")
        writeWorldReadable(tmp, FanAgent.targetText(word, seq))
        // The temp file is renamed over the target so a reader never sees a half-written word.
        // When the rename fails, the target is written in place as a fallback.
        if (!tmp.renameTo(targetFile))
            writeWorldReadable(targetFile, FanAgent.targetText(word, seq))
        lastWord = word
        lastWriteMs = nowMs
    }

    private fun writeWorldReadable(f: File, text: String) {
        f.parentFile?.mkdirs()
        f.writeText(text)
        // The target and script are made readable by all, not just the owner, so the agent running
        // as root under the root channel can read them from the app directory.
        f.setReadable(true, false)
    }

    companion object {
        const val MAX_FAILURES = 5
        const val RELAUNCH_BACKOFF_MS = 30_000L
        private const val STOP_WAIT_STEPS = 8
        private const val STOP_WAIT_STEP_MS = 50L
        private const val TAG = "PulseFan"
    }

    /** Script directory, for tests that inspect the launch script. */
    internal val scriptDirForTest: File get() = scriptDir
}
