package com.dordenia.pulse.data

import android.os.Process
import com.dordenia.pulse.model.ComboAgent
import com.dordenia.pulse.root.RootSupport
import java.io.File
import kotlinx.coroutines.delay

/**
 * Watches the controller for the Quick Access combo through the root [ComboAgent]: [reader] runs a
 * privileged script (here: writing the agent and launching it), and the agent's report counts
 * chord presses. Each new press calls `onCombo`; an agent that exits is launched again while
 * [isEnabled] holds.
 */
class InputComboWatcher(
    private val reader: suspend (script: String) -> String?,
    private val isEnabled: () -> Boolean,
) {
    /** Watches for [keys] (getevent key names) until [isEnabled] turns false. */
    suspend fun detect(keys: Set<String>, onCombo: () -> Unit) {
        // Unsupported keys return before the try, so the kill command never runs and nothing is
        // launched.
        if (!ComboAgent.supports(keys)) return
        var generation = 0L
        try {
            while (isEnabled()) {
                // Each launch gets a new generation, so a report left behind by an earlier agent
                // is ignored below.
                generation++
                reader(launch(keys, generation)) ?: return
                // The count starts at zero for each launch, so the first report of this generation
                // with any fires calls onCombo.
                var fires = 0L
                while (isEnabled()) {
                    delay(POLL_MS)
                    // A missing or unparsable report just waits for the next poll.
                    val report = ComboAgent.parseReport(readReport()) ?: continue
                    if (report.generation != generation) continue
                    if (report.fires > fires) {
                        fires = report.fires
                        onCombo()
                    }
                    // The agent has exited; the outer loop launches a new one with the next
                    // generation while still enabled.
                    if (!report.alive) break
                }
            }
        } finally {
            // Runs however the watch ends, including when the coroutine is cancelled, so no agent
            // is left running.
            RootSupport.runRootCommand(ComboAgent.KILL_CMD)
        }
    }

    /**
     * A direct read first; root cat only when the app cannot read the file itself.
     */
    private fun readReport(): String? =
        runCatching { File(ComboAgent.REPORT_FILE).readText() }.getOrNull()
            ?: RootSupport.runRootCommand("cat ${ComboAgent.REPORT_FILE} 2>/dev/null")

    /** Writes the agent next to its report and launches it detached. */
    private fun launch(keys: Set<String>, generation: Long): String {
        val agent = "/data/local/tmp/${ComboAgent.SCRIPT_NAME}"
        // The quoted heredoc delimiter stops the shell from expanding $ and backticks inside the
        // agent script.
        return "cat > $agent <<'PULSE_AGENT'\n" + ComboAgent.agentScript(keys, Process.myPid()) + "PULSE_AGENT\n" +
            ComboAgent.launchScript(agent, generation)
    }

    companion object {
        private const val POLL_MS = 150L
        private const val CAPTURE_SECONDS = 3
        private val KEY_DOWN = Regex("""EV_KEY\s+((?:BTN|KEY)_[A-Z0-9_]+)\s+DOWN""")

        /** The buttons pressed during the next few seconds, as getevent names them. */
        fun captureHeldKeys(): Set<String> {
            // "; true" keeps the command's exit status zero after timeout stops getevent.
            val out = RootSupport.runRootCommand("timeout $CAPTURE_SECONDS getevent -l 2>/dev/null; true").orEmpty()
            // Only DOWN events count, and a button pressed several times appears once.
            return KEY_DOWN.findAll(out).map { it.groupValues[1] }.toSet()
        }
    }
}
