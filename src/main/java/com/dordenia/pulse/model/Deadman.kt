package com.dordenia.pulse.model

/**
 * Deadman core logic: the restore semantics and the shell scripts of the root
 * watchdog, as pure functions.
 */
object Deadman {

    /** Shell checks: whether the recorded watchdog pid is alive, and reading
        plus removing the fired-record. */
    const val ALIVE_CMD = "kill -0 \$(cat /data/local/tmp/.pulse_deadman.pid 2>/dev/null) 2>/dev/null && echo OK"
    /**
     * Newlines are flattened to spaces so the record reads as one line; the file is removed so
     * each firing is reported once.
     */
    const val CONSUME_FIRED_CMD = "cat /data/local/tmp/.pulse_deadman_fired 2>/dev/null | tr '\\n' ' '; rm -f /data/local/tmp/.pulse_deadman_fired"

    /** Watchdog pid file and the record it leaves when it fires. */
    const val PID_FILE = "/data/local/tmp/.pulse_deadman.pid"
    /**
     * These literals are repeated inside the generated scripts and commands, so changing a path
     * here alone leaves them out of step.
     */
    const val FIRED_FILE = "/data/local/tmp/.pulse_deadman_fired"

    /** Watchdog poll interval, and how stale the heartbeat may be before the
        watchdog fires. */
    const val POLL_SEC = 5
    /**
     * With a 5 s poll and 20 s staleness, the watchdog fires 20 to 25 s after the last heartbeat
     * write.
     */
    const val STALE_SEC = 20

    /** Consecutive root failures after which heartbeats stop. */
    const val ROOT_FAILURE_STREAK_LIMIT = 10

    /** Vendor manual-fan mode. */
    const val VENDOR_MANUAL_FAN_MODE = 6

    /**
     * FIRED_WHILE_ALIVE means the restore already ran while this process kept going.
     */
    enum class ArmState { DISARMED, ARMED, FIRED_WHILE_ALIVE }

    /** Heartbeats are renewed only while root is responsive and not failing repeatedly. */
    fun heartbeatAllowed(rootHungForMs: Long, rootFailureStreak: Int): Boolean =
        rootHungForMs <= 0L && rootFailureStreak < ROOT_FAILURE_STREAK_LIMIT

    /** True when the watchdog fired with a `process-gone` reason while PULSE was alive. */
    fun processCheckBroken(firedWhileAliveReport: String): Boolean =
        firedWhileAliveReport.contains("process-gone")

    /**
     * Combines the in-memory armed flag with the marker file: armed in memory but
     * with the marker gone means the watchdog fired while PULSE was alive.
     */
    fun armState(armedInMemory: Boolean, armFilePresent: Boolean): ArmState = when {
        // The watchdog deletes the armed marker when it fires, so a missing marker while still
        // armed in memory means it already ran.
        armedInMemory && !armFilePresent -> ArmState.FIRED_WHILE_ALIVE
        armedInMemory -> ArmState.ARMED
        else -> ArmState.DISARMED
    }

    /** The resources a watchdog must restore. */
    data class Held(
        val customFanRunning: Boolean,
        val parkedCores: List<Int>,
        val cappedPackages: Set<String>,
    ) {
        /**
         * When nothing is held, restoreCommands yields no statements.
         */
        val any: Boolean get() = customFanRunning || parkedCores.isNotEmpty() || cappedPackages.isNotEmpty()
    }

    /**
     * Ordered POSIX statements that undo PULSE's held writes. Fan release is
     * conditional on the vendor manual mode still being set (checked at run time
     * in the script). [clearCapCommands] supplies the restore statements for each
     * capped package.
     */
    fun restoreCommands(
        held: Held,
        releaseFanMode: Int,
        bounceFanMode: Int,
        clearCapCommands: (String) -> List<String>
    ): List<String> = buildList {
        // The fan_mode test runs inside the script, so a mode changed since arming is left
        // untouched.
        if (held.customFanRunning) {
            // Only while the manual mode is still set: bounce through another
            // mode, then release to the target mode and re-enable quick set.
            add("[ \"\$(settings get system fan_mode)\" = \"${Deadman.VENDOR_MANUAL_FAN_MODE}\" ] && " +
                "{ settings put system fan_mode $bounceFanMode; " +
                "settings put system fan_mode $releaseFanMode; " +
                "settings put system is_quick_set_performance_and_fan_enable 1; }")
        }
        // Duplicates and order are normalised so each core is onlined once, in ascending order.
        held.parkedCores.distinct().sorted().forEach { core ->
            val online = "/sys/devices/system/cpu/cpu$core/online"
            // Force writable, then bring the core online.
            add("chmod 666 $online 2>/dev/null; echo 1 > $online")
        }
        // Sorting gives a deterministic script for the same set of packages.
        held.cappedPackages.sorted().forEach { pkg -> addAll(clearCapCommands(pkg)) }
    }

    /** The restore script body: shebang, header, then the commands in order. */
    fun restoreScript(commands: List<String>): String = buildString {
        // The shebang must stay the first line for the script to run under the system shell.
        appendLine("#!/system/bin/sh")
        appendLine("# PULSE deadman restore (generated): runs only if PULSE died or froze while holding these.")
        commands.forEach { appendLine(it) }
    }

    /**
     * The watchdog loop: exits once the armed marker is gone. Otherwise it fires
     * when the process is gone (only if [checkProcess]) or the heartbeat file's
     * mtime is older than [STALE_SEC] seconds; it then runs the restore script,
     * records the reason in the fired-record and removes the marker and pid file.
     */
    fun watchdogScript(dir: String, packageName: String, checkProcess: Boolean = true): String = """
        #!/system/bin/sh
        # PULSE deadman watchdog: hands the device back if PULSE dies or freezes while holding it.
        D="$dir"
        while true; do
          sleep $POLL_SEC
          [ -f "${'$'}D/deadman_armed" ] || exit 0
          why=""
          if ${if (checkProcess) "[ -z \"\$(pidof $packageName)\" ]" else "false"}; then
            why="process-gone"
          else
            hb=${'$'}(stat -c %Y "${'$'}D/deadman_hb" 2>/dev/null || echo 0)
            now=${'$'}(date +%s)
            age=${'$'}((now - hb))
            [ "${'$'}age" -gt $STALE_SEC ] && why="heartbeat-stale-${'$'}{age}s"
          fi
          [ -z "${'$'}why" ] && continue
          sh "${'$'}D/deadman_restore.sh" >/dev/null 2>&1
          echo "${'$'}(date +%s) ${'$'}why" > /data/local/tmp/.pulse_deadman_fired
          rm -f "${'$'}D/deadman_armed" /data/local/tmp/.pulse_deadman.pid
          exit 0
        done
    """.trimIndent() + "\n"

    /** Launch lines: stop any predecessor via the pid file, start the watchdog
        detached in a new session, record its pid and echo STARTED. */
    fun launchScript(dir: String): String = """
        P=${'$'}(cat /data/local/tmp/.pulse_deadman.pid 2>/dev/null)
        [ -n "${'$'}P" ] && kill ${'$'}P 2>/dev/null
        setsid sh "$dir/deadman_watchdog.sh" </dev/null >/dev/null 2>&1 &
        echo ${'$'}! > /data/local/tmp/.pulse_deadman.pid
        echo STARTED
    """.trimIndent()

}
