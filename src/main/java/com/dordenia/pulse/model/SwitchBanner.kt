package com.dordenia.pulse.model

/** What a game switch did, as the toast/banner text shows it: an entry names
 *  the app and its actions; the exit names what the settings went back to. */
data class SwitchBanner(val title: String, val detail: String) {

    /**
     * The exit banner shows only its title, because its detail is a fixed phrase and carries no
     * information.
     */
    fun toastText(): String =
        if (detail == EXIT_DETAIL) "PULSE · $title" else "PULSE · $title: $detail"

    companion object {
        /** Detail line of the exit banner. */
        const val EXIT_DETAIL = "Your settings from before the game"

        fun autoTdpEntry(app: String, bias: AutoTdpBias, targetFps: Int) =
            SwitchBanner(app, "AutoTDP · ${bias.label} · $targetFps fps")

        fun profileEntry(app: String, applied: List<String>) =
            SwitchBanner(app, applied.joinToString(" · "))

        fun exit(globalAutoTdp: Boolean, tierLabel: String?): SwitchBanner {
            // A global AutoTDP setting takes priority over any tier label, and a blank label
            // counts as none.
            val mode = when {
                globalAutoTdp -> "AutoTDP"
                else -> tierLabel?.trim()?.takeIf { it.isNotEmpty() }
            }
            // Without a mode, the title falls back to a generic restore message.
            return SwitchBanner(mode?.let { "Back to $it" } ?: "Settings restored", EXIT_DETAIL)
        }

        /** A changed fan mode was put back; names the mode and says why. */
        fun fanReapplied(modeLabel: String) =
            SwitchBanner("Fan kept on $modeLabel", "Put back after the fan tile changed it")
    }
}
