package com.dordenia.pulse.model

/**
 * The Quick Settings tile's behaviour as pure data, so the tile face, the tap action, and the cycle order can be
 * tested without a device.
 */
object TilePlan {
    /** The power tiers the tile cycles through, plus AutoTDP, which is not a tier. */
    enum class Mode(val tier: PowerTier?) {
        /**
         * Declaration order is the cycle order used by next().
         */
        AUTO_TDP(null), MAX(PowerTier.MAX), BALANCED(PowerTier.BALANCED), POWER_SAVING(PowerTier.POWER_SAVING), CUSTOM(PowerTier.CUSTOM);

        /**
         * first() throws if no mode carries the given tier.
         */
        companion object { fun of(tier: PowerTier) = entries.first { it.tier == tier } }
    }

    /** What the chip shows. [label] is the primary line, [subtitle] the second, [lit] drives the chip palette. */
    data class Face(val label: String, val subtitle: String, val lit: Boolean)

    /** Where a tap sends the user. */
    enum class Tap { OPEN_APP, SHOW_PANEL, NEXT_MODE }

    private const val APP = "PULSE"
    private const val OFF = "Off"
    private const val UNAVAILABLE = "Unavailable"
    private const val SET_UP_IN_APP = "Nothing saved yet, set it up in the app."

    /** Name of the stock profile; the tile shows it unlit. */
    const val STOCK_PROFILE = "Stock"

    /** The line when a live target lands, with the target or "Max" when uncapped. */
    fun targetNote(fps: Int, gameBehind: Boolean) = "Target ${if (fps > 0) "$fps fps" else "Max"}${seenLater(gameBehind)}"

    fun biasNote(bias: AutoTdpBias, gameBehind: Boolean) = "Bias ${bias.label}${seenLater(gameBehind)}"

    private fun seenLater(gameBehind: Boolean) = if (gameBehind) ". You'll see it back in the game." else ""

    /** Which mode is currently in effect, derived from the two persisted fields. */
    fun current(settings: AppSettings): Mode = when {
        // AutoTDP as the default overrides the stored tier label. A label that matches no tier
        // falls back to CUSTOM.
        settings.autoTdpDefaultEnabled -> Mode.AUTO_TDP
        else -> Mode.of(PowerTier.entries.firstOrNull { it.label == settings.activeTierLabel } ?: PowerTier.CUSTOM)
    }

    /** The mode name alone, no state suffix: the tile chip uses it, the panel buttons read better without. */
    fun modeText(mode: Mode, fpsTarget: Int): String =
        tileText(mode, fpsTarget) + if (mode.tier == null && fpsTarget > 0) " fps" else ""

    /** What the tile shows: the app's name and the active power plan; cycling puts the plan on top. */
    fun face(settings: AppSettings, rootAvailable: Boolean, profileName: String?): Face {
        if (!rootAvailable) return Face(APP, UNAVAILABLE, lit = false)
        if (!settings.pulseEnabled) return Face(APP, OFF, lit = false)
        // A game's bound profile wins over the stored mode, unless AutoTDP is the default.
        val profile = profileName?.takeIf { it.isNotBlank() && !settings.autoTdpDefaultEnabled }
        val mode = profile ?: tileText(current(settings), settings.autoTdpFpsTarget)
        // Only the stock profile shows unlit.
        return if (settings.tileTapBehavior == TileInteractionBehavior.CYCLE_PROFILES) Face(mode, APP, lit = profile != STOCK_PROFILE) else Face(APP, mode, lit = profile != STOCK_PROFILE)
    }

    /** What a tap should do: always reachable even when the tile can do nothing useful itself. */
    fun tap(settings: AppSettings, rootAvailable: Boolean): Tap = when {
        // Without root or with the app switched off, a tap always opens the app, whatever
        // behaviour is configured.
        !settings.pulseEnabled || !rootAvailable -> Tap.OPEN_APP
        settings.tileTapBehavior == TileInteractionBehavior.SHOW_DIALOG -> Tap.SHOW_PANEL
        settings.tileTapBehavior == TileInteractionBehavior.CYCLE_PROFILES -> Tap.NEXT_MODE
        else -> Tap.OPEN_APP
    }

    /** The mode's short name: the tier label, or AutoTDP with its target. */
    private fun tileText(mode: Mode, targetFps: Int) = mode.tier?.label ?: if (targetFps > 0) "AutoTDP $targetFps" else "AutoTDP Max"

    /**
     * APPLIED and NOTHING_SAVED get the app-prefixed form. Every other outcome reuses note().
     */
    fun message(mode: Mode, outcome: Outcome, fpsTarget: Int): String = when (outcome) {
        Outcome.APPLIED -> "$APP: ${modeText(mode, fpsTarget)}"
        Outcome.NOTHING_SAVED -> "$APP: ${modeText(mode, fpsTarget)}. $SET_UP_IN_APP"
        else -> note(mode, outcome, fpsTarget)
    }

    fun note(mode: Mode, outcome: Outcome, fpsTarget: Int) = when (outcome) {
        Outcome.APPLIED -> "${modeText(mode, fpsTarget)} is on"
        Outcome.NOTHING_SAVED -> "${modeText(mode, fpsTarget)} is on. $SET_UP_IN_APP"
        Outcome.GAME_KEEPS_OWN -> "${modeText(mode, fpsTarget)} is set. This game keeps its own profile."
        Outcome.FAILED -> "Couldn't set ${modeText(mode, fpsTarget)}"
    }

    /** The mode after [current] in the cycle, skipping AutoTDP when it is not allowed. */
    fun next(current: Mode, autoTdpAllowed: Boolean): Mode {
        val ring = Mode.entries.filter { autoTdpAllowed || it != Mode.AUTO_TDP }
        // If current was filtered out, indexOf returns -1, so the result is ring[0]. For example,
        // AUTO_TDP goes to MAX when AutoTDP is not allowed.
        return ring[(ring.indexOf(current) + 1) % ring.size]
    }

    /** How an AutoTDP pick proceeds, given the bound game and whether a session already runs. */
    fun autoTdpRoute(gameBound: Boolean, gameFollowsGlobal: Boolean, sessionRunning: Boolean): AutoTdpRoute = when {
        // The checks run in order: with no bound game, the follow and session flags are ignored.
        !gameBound -> AutoTdpRoute.FROM_HOME
        !gameFollowsGlobal -> AutoTdpRoute.AFTER_GAME
        sessionRunning -> AutoTdpRoute.ALREADY_ON
        else -> AutoTdpRoute.RESTART_GAME
    }

    /** What actually happened, in the words the user saw. */
    enum class Outcome { APPLIED, GAME_KEEPS_OWN, NOTHING_SAVED, FAILED }

    enum class AutoTdpRoute { FROM_HOME, RESTART_GAME, AFTER_GAME, ALREADY_ON }
}
