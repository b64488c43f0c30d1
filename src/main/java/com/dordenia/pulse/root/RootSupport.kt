package com.dordenia.pulse.root

import android.content.Context
import com.dordenia.pulse.data.PulseLog
import com.dordenia.pulse.data.PulseRootHealth
import java.io.File

/**
 * The privileged shell every hardware change goes through: AYANEO's xsu helper where [XsuRoot]
 * applies, else the device's `su`. Calls run one at a time under [BoundedCall], so a hung shell
 * fails fast instead of blocking callers; each call is counted in [RootCensus] and
 * [PulseRootHealth].
 */
object RootSupport {
    /**
     * Log tag for the census lines and the failure warnings below.
     */
    private const val TAG = "PulseRoot"

    /** Longest a single privileged call may take. */
    const val TIMEOUT_MS = 10_000L

    /**
     * One shared BoundedCall, so every privileged call in the process waits its turn behind the
     * others and gives up after TIMEOUT_MS.
     */
    private val call = BoundedCall(TIMEOUT_MS)
    private val census = RootCensus()

    /** How long a root call has been hung, or 0 when none is. */
    fun hungForMs(): Long = call.hungForMs()

    /** Output of [command] without its trailing newline; null when the call failed or hung. */
    fun runRootCommand(command: String): String? = execute(command).getOrNull()

    /** Runs [statements] as one shell session, in order. */
    fun runRootStatements(statements: List<String>): String? =
        if (statements.isEmpty()) null else runRootCommand(statements.joinToString("\n"))

    fun runGeneratedScript(context: Context, name: String, script: String): String? =
        runGeneratedScriptResult(context, name, script).getOrNull()

    /** Writes [script] to the app's script folder and runs it with `sh`. */
    fun runGeneratedScriptResult(context: Context, name: String, script: String): Result<String> =
        runScriptFileResult(File(context.cacheDir, "scripts"), name, script)

    /**
     * A failed mkdirs or write ends in a failure before execute runs, so it is neither counted in
     * the census nor added to consecutiveFailures.
     */
    fun runScriptFileResult(dir: File, name: String, script: String): Result<String> =
        runCatching {
            dir.mkdirs()
            File(dir, name).apply {
                writeText(script)
                // Readable by every user, not only the app's own, so the privileged shell can open
                // the file whatever user it runs as.
                setReadable(true, false)
            }
        }.mapCatching { file -> execute("sh ${file.absolutePath}").getOrThrow() }

    /** True when the privileged shell answers as root. */
    fun isAvailable(): Boolean = runRootCommand("id -u")?.trim() == "0"

    private fun execute(command: String): Result<String> {
        // nanoTime times the call; currentTimeMillis stamps it for the census.
        val started = System.nanoTime()
        val result = call.run {
            // A null xsu output is taken as an empty string, so a call that succeeds with no
            // output reads as "", not null.
            if (XsuRoot.available) XsuRoot.execute(command).map { it.orEmpty() } else su(command)
        }
        // record gives a line only when it has something to report; other calls log nothing here.
        census.record(command, System.nanoTime() - started, result.isSuccess, System.currentTimeMillis())
            ?.let { PulseLog.i(TAG, it) }
        // Any success resets the count, so it only ever counts failures in a row.
        PulseRootHealth.consecutiveFailures = if (result.isSuccess) 0 else PulseRootHealth.consecutiveFailures + 1
        // Only RootCensus.keyOf(command) is logged, not the whole command.
        result.exceptionOrNull()?.let { PulseLog.w(TAG, "root call failed: ${RootCensus.keyOf(command)}: ${it.message}") }
        return result
    }

    /** `su -c command`: stdout is the result; a non-zero exit with no output is a failure. */
    private fun su(command: String): Result<String> = runCatching {
        // Stderr is discarded so it cannot fill up and stall the process; only stdout is read.
        val process = ProcessBuilder("su", "-c", command)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Closing stdin gives su end of input, so it never waits on the app for more.
        process.outputStream.close()
        // Stdout is read to the end before waitFor; waiting first could stall once the output
        // filled the pipe.
        val out = process.inputStream.bufferedReader().use { it.readText() }
        val code = process.waitFor()
        // A non-zero exit that still printed something counts as success.
        check(code == 0 || out.isNotEmpty()) { "su exited $code" }
        // Only trailing newlines go: "0\n" becomes "0"; inner lines and spaces stay.
        out.trimEnd('\n')
    }
}
