package com.dordenia.pulse.root

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Runs commands as root through the xsu helper found on AYANEO devices. */
object XsuRoot {

    const val HELPER = "/product/bin/xsu"

    /** Largest command, in UTF-8 bytes, that is handed to xsu. */
    const val MAX_COMMAND_BYTES = 1500

    /**
     * Watchdog limit for one xsu invocation; the shell and the helpers it started are killed once
     * it passes.
     */
    private const val WAIT_SECONDS = 10L

    /** Diagnostics xsu prints when it fails; any of them in the output marks the call as failed. */
    private val FAILURE_MARKERS = listOf(
        "a obsolete xsu found",
        "receive an invalid package",
        "send header failed",
        "receive header failed",
        "send payload failed",
        "receive payload failed",
        "invalid XSU protocol",
        "error get cmd from argv",
        "error malloc a payload",
    )

    /** True when the manufacturer is AYANEO and the helper is executable; false on any error. */
    val available: Boolean by lazy {
        // Reading the build field or checking the file can throw; any error counts as unavailable,
        // and the result is cached for the process lifetime.
        runCatching {
            applies(
                manufacturer = Build.MANUFACTURER,
                helperExecutable = File(HELPER).canExecute(),
            )
        }.getOrDefault(false)
    }

    fun applies(
        manufacturer: String?,
        helperExecutable: Boolean,
    ): Boolean =
        helperExecutable &&
            manufacturer?.trim()?.equals("AYANEO", ignoreCase = true) == true

    fun fits(command: String): Boolean = command.toByteArray(Charsets.UTF_8).size <= MAX_COMMAND_BYTES

    /**
     * `xsu 'command'`. Failure is taken from xsu's own diagnostics in the output; the exit code
     * is not read.
     */
    fun execute(command: String): Result<String?> {
        // The limit is in UTF-8 bytes, while the message reports characters. For example, 600
        // three-byte characters is 1800 bytes and is rejected.
        if (!fits(command)) {
            return Result.failure(
                IllegalArgumentException("command is over the xsu limit (${command.length} chars)"),
            )
        }
        return Session.run(command).fold(
            onSuccess = { decode(stdout = it, stderr = "") },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * One long-lived shell that runs each command through xsu and reads its output up to an
     * end marker. Any failure tears the shell down so the next call starts a fresh one.
     */
    private object Session {

        private var process: Process? = null
        private var writer: java.io.Writer? = null
        private var reader: BufferedReader? = null
        private var seq = 0L

        /** Daemon, single purpose: the watchdog for WAIT_SECONDS. */
        private val killer = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "pulse-xsu-watch").apply { isDaemon = true }
        }

        @Synchronized
        fun run(command: String): Result<String> = runCatching {
            val (out, input) = ensureStarted()
            val marker = endMarker(++seq)
            // The process the watchdog destroys if the command outlives WAIT_SECONDS.
            val target = process
            // The helper child holds the shell's output open, so it is killed too, or the read
            // below would never see the end of the stream.
            val watchdog = killer.schedule({
                target?.destroy()
                runCatching { ProcessBuilder("/system/bin/pkill", "-x", HELPER.substringAfterLast('/')).start() }
            }, WAIT_SECONDS, TimeUnit.SECONDS)
            try {
                // The command is single-quoted, so sh passes it to xsu as one argument and expands
                // nothing inside it.
                out.write(sessionLine(command, seq))
                out.flush()
                val collected = ArrayList<String>()
                while (true) {
                    // A destroyed shell closes its output, so a watchdog kill ends up here as a
                    // failure that resets the session.
                    val line = input.readLine() ?: error("xsu shell ended")
                    // Lines are matched exactly, so output that only contains the marker text does
                    // not end the read. The sequence number keeps a marker left over from an
                    // earlier call from matching.
                    if (line == marker) break
                    collected.add(line)
                }
                // Drop the empty line left by the newline printf'd before the marker.
                if (collected.isNotEmpty() && collected.last().isEmpty()) {
                    collected.removeAt(collected.lastIndex)
                }
                collected.joinToString("\n")
            } finally {
                // Cancelling without interrupt is enough; if the task already ran, the shell is
                // gone and the next call restarts it.
                watchdog.cancel(false)
            }
        }.onFailure { reset() }

        private fun ensureStarted(): Pair<java.io.Writer, BufferedReader> {
            val live = process
            val out = writer
            val input = reader
            // A dead shell, or any handle cleared by reset, forces a fresh start.
            if (live != null && out != null && input != null && live.isAlive) return out to input
            reset()
            // Stderr is merged into stdout, so decode always sees one stream and stderr is passed
            // empty.
            val started = ProcessBuilder("/system/bin/sh")
                .redirectErrorStream(true)
                .start()
            process = started
            writer = started.outputStream.bufferedWriter()
            reader = started.inputStream.bufferedReader()
            return requireNotNull(writer) to requireNotNull(reader)
        }

        private fun reset() {
            runCatching { process?.destroy() }
            process = null
            writer = null
            reader = null
        }
    }

    /** Runs the command through xsu, then prints the end marker on its own line. */
    fun sessionLine(command: String, seq: Long): String =
        "$HELPER ${shQuote(command)} 2>&1; printf '\\n%s\\n' '${endMarker(seq)}'\n"

    fun endMarker(seq: Long): String = "__PULSE_XSU_END_${seq}__"

    /** Single-quote for sh, escaping inner quotes as `'\''`. */
    fun shQuote(command: String): String = "'" + command.replace("'", "'\\''") + "'"

    /**
     * Fails on an xsu diagnostic; otherwise yields the trimmed first line of output, or null if
     * it is empty or "null".
     */
    fun decode(stdout: String, stderr: String): Result<String?> {
        // Markers are plain substring matches, so one appearing in ordinary command output also
        // fails the call.
        FAILURE_MARKERS.firstOrNull { marker -> marker in stdout || marker in stderr }?.let { marker ->
            return Result.failure(IllegalStateException("xsu: $marker"))
        }
        // Only the first line counts. For example, "  42 \nextra" yields "42".
        val value = stdout.substringBefore('\n').trim()
        return Result.success(value.takeIf { it.isNotEmpty() && it != "null" })
    }
}
