package com.dordenia.pulse.data

import com.dordenia.pulse.model.CapMechanism
import com.dordenia.pulse.root.RootSupport

object FrameLimiter {

    /**
     * Log tag shared by every cap set and clear message below.
     */
    private const val TAG = "PulseFrameCap"

    /**
     * A cap of this value makes setCap clear the cap instead of writing one.
     */
    const val CLEARED = 0

    /** Send a cap only when nothing was sent this session or the wanted value changed. */
    fun needsSend(sentThisSession: Int?, wanted: Int): Boolean =
        sentThisSession == null || wanted != sentThisSession

    /**
     * Root shell commands that cap [pkg] at [fps] with [mechanism]:
     *
     *  - [CapMechanism.GAME_MODE_CUSTOM] — `cmd game set --mode 4 --fps N`.
     *  - [CapMechanism.GAME_MODE_OVERLAY] — `device_config game_overlay` + `game mode performance`.
     *  - [CapMechanism.NONE] — empty.
     *
     * Empty as well when the package is blank after sanitizing or [fps] is not positive.
     */
    fun capCommands(mechanism: CapMechanism, pkg: String, fps: Int): List<String> {
        // Sanitize before the blank check, so a name made only of stripped characters yields no
        // commands.
        val safePkg = pkg.shellSafe()
        if (safePkg.isBlank() || fps <= 0) return emptyList()
        return when (mechanism) {
            CapMechanism.GAME_MODE_CUSTOM ->
                listOf("cmd game set --mode 4 --fps $fps $safePkg")
            CapMechanism.GAME_MODE_OVERLAY -> listOf(
                "device_config put game_overlay $safePkg 'mode=2,fps=$fps'",
                "cmd game mode performance $safePkg",
            )
            CapMechanism.NONE -> emptyList()
        }
    }

    /**
     * The extra `cmd game set --mode 2 --fps N` override for [CapMechanism.GAME_MODE_OVERLAY].
     * Only emitted when [shellOverride] is set; null otherwise.
     */
    fun overrideCommand(
        mechanism: CapMechanism,
        pkg: String,
        fps: Int,
        shellOverride: Boolean = false,
    ): String? {
        val safePkg = pkg.shellSafe()
        // Without shellOverride no override is written, whatever the mechanism.
        if (!shellOverride || safePkg.isBlank() || fps <= 0) return null
        return when (mechanism) {
            CapMechanism.GAME_MODE_OVERLAY ->
                "cmd game set --mode 2 --fps $fps $safePkg"
            // Custom writes no intervention override; the cap is carried by its own `--fps`.
            CapMechanism.GAME_MODE_CUSTOM -> null
            CapMechanism.NONE -> null
        }
    }

    /**
     * Undo what [capCommands] (+ an [overrideCommand] when [shellOverride]) wrote for [mechanism].
     * [CapMechanism.NONE] writes nothing, so there is nothing to clear.
     */
    fun clearCommands(mechanism: CapMechanism, pkg: String, shellOverride: Boolean = false): List<String> {
        val safePkg = pkg.shellSafe()
        if (safePkg.isBlank()) return emptyList()
        return when (mechanism) {
            CapMechanism.GAME_MODE_CUSTOM ->
                listOf("cmd game set --mode 1 $safePkg")
            // Undoes the overlay writes in reverse: the shell override first, then the game mode,
            // then the overlay row.
            CapMechanism.GAME_MODE_OVERLAY -> buildList {
                if (shellOverride) add("cmd game reset $safePkg")
                add("cmd game mode standard $safePkg")
                add("device_config delete game_overlay $safePkg")
            }
            CapMechanism.NONE -> emptyList()
        }
    }

    /**
     * Extract the rate a cap reply reports as applied (`fps-override: N`, else `fps=N`).
     * Null = no parsable rate.
     */
    fun parseAppliedFps(reply: String?): Int? {
        if (reply == null) return null
        // "fps-override:" takes precedence; e.g. "fps-override: 60 ... fps=90" gives 60, and
        // "mode=2,fps=90" alone gives 90.
        return Regex("""fps-override:\s*(\d+)""").find(reply)?.groupValues?.get(1)?.toIntOrNull()
            ?: Regex("""\bfps=(\d+)""").find(reply)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Did the device reject a command? A reply is a rejection when it carries a word of refusal.
     * A blank reply is not a rejection, and neither is a "failed to delete" reply.
     */
    fun isRejection(reply: String?): Boolean {
        val r = reply?.trim().orEmpty()
        if (r.isEmpty()) return false
        // Checked before REJECTION, because "failed to delete" would otherwise match the word
        // "failed".
        if (BENIGN.containsMatchIn(r)) return false
        return REJECTION.containsMatchIn(r)
    }

    // A refusal phrased as "failed to delete …" is a clear removing a row that was never set.
    private val BENIGN = Regex("failed to delete", RegexOption.IGNORE_CASE)

    // Any word that means "the device turned this write down".
    private val REJECTION = Regex(
        """\b(invalid|error|unsupported|failed|failure|denied)\b""" +
            """|exception\b|usage:|not supported|no such|not found""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Apply [mechanism] at [fps] for [pkg]; a non-positive [fps] clears the cap instead.
     * [shellOverride] additionally runs the [overrideCommand]. Logs whether the cap was rejected,
     * floored by the firmware or applied, and returns the first non-null reply (null = no write).
     */
    fun setCap(
        mechanism: CapMechanism,
        pkg: String,
        fps: Int,
        shellOverride: Boolean = false,
    ): String? {
        // Clearing returns null even when clear commands ran, because no cap reply is produced.
        if (fps <= 0) {
            clear(mechanism, pkg, shellOverride)
            return null
        }
        val caps = capCommands(mechanism, pkg, fps)
        if (caps.isEmpty()) return null
        // One extra slot for the optional override reply.
        val replies = ArrayList<Pair<String, String?>>(caps.size + 1)
        // Every cap command runs even if an earlier one was refused; refusals are judged
        // afterwards.
        caps.forEach { cmd -> replies.add(cmd to RootSupport.runRootCommand(cmd)) }
        overrideCommand(mechanism, pkg, fps, shellOverride)?.let { cmd ->
            val reply = RootSupport.runRootCommand(cmd)
            // A refused override is logged but kept out of [replies].
            if (isRejection(reply)) {
                PulseLog.w(TAG, "cap override pkg=$pkg fps=$fps refused → " +
                    "${reply?.trim()?.take(80)} — not cappable on this firmware")
            } else {
                replies.add(cmd to reply)
            }
        }
        // A rejection outranks a floored rate, so a refused command is always logged as uncapped.
        val rejected = replies.firstOrNull { isRejection(it.second) }
        val applied = replies.firstNotNullOfOrNull { parseAppliedFps(it.second) }
        when {
            rejected != null -> PulseLog.e(TAG, "cap set pkg=$pkg fps=$fps REJECTED by " +
                "[${rejected.first}] → ${rejected.second?.trim()?.take(80)} — game is UNCAPPED")
            // E.g. fps=120 with a reply of "fps=60" logs that the firmware floored the cap to 60.
            applied != null && applied != fps -> PulseLog.w(TAG, "cap set pkg=$pkg fps=$fps " +
                "FLOORED to $applied by the firmware — the game will not pace at $fps")
            else -> PulseLog.i(TAG, "cap set pkg=$pkg fps=$fps mech=$mechanism applied=${applied ?: "(silent)"}")
        }
        // The first non-null reply is returned as is, so it may be a rejection text.
        return replies.firstNotNullOfOrNull { it.second }
    }

    /**
     * Undo everything [setCap] wrote for [mechanism]/[pkg]. Returns false when the device
     * rejected one of the clear commands, true otherwise (also when there is nothing to clear).
     */
    fun clear(mechanism: CapMechanism, pkg: String, shellOverride: Boolean = false): Boolean {
        val cmds = clearCommands(mechanism, pkg, shellOverride)
        // An unsanitizable package or NONE counts as cleared.
        if (cmds.isEmpty()) return true
        // All clear commands run, even after one is rejected, so later steps still get a chance to
        // undo their part.
        val replies = cmds.map { cmd -> cmd to RootSupport.runRootCommand(cmd) }
        // A rejected clear is a cap that may still be applied.
        val rejected = replies.firstOrNull { isRejection(it.second) }
        when {
            rejected != null -> PulseLog.e(TAG, "cap clear pkg=$pkg REJECTED by " +
                "[${rejected.first}] → ${rejected.second?.trim()?.take(80)} — the game MAY STAY frame-capped")
            else -> PulseLog.i(TAG, "cap clear pkg=$pkg mech=$mechanism")
        }
        // True only when no clear reply reads as a rejection; blank or null replies count as
        // success.
        return rejected == null
    }

    /** Keeps only letters, digits, '.' and '_', so the package name is safe inside a shell line. */
    private fun String.shellSafe(): String =
        filter { it.isLetterOrDigit() || it == '.' || it == '_' }
}
