package com.dordenia.pulse.model

/** Pure policy for the display-refresh-rate appearance control (no Android types). */
object RefreshRatePlan {

    /** No pin set. */
    const val UNSET_HZ = 0

    /** Ceiling used for dual-internal devices when no positive tile ceiling is known. */
    const val DUAL_INTERNAL_SAFE_HZ = 60

    /** Clears the system-wide peak/min refresh-rate pin. */
    const val UNSET_COMMAND =
        "settings delete system peak_refresh_rate; settings delete system min_refresh_rate"

    /** Rates offered in the dial: the positive reachable rates, else the profile's positive
     *  rates. Both sorted and de-duplicated. Dual-internal capping happens in effectiveRates. */
    fun offeredRates(reachable: List<Int>, profileRates: List<Int>): List<Int> =
        reachable.filter { it > 0 }.distinct().sorted()
            .ifEmpty { profileRates.filter { it > 0 }.distinct().sorted() }

    /** A saved rate that isn't offered is snapped onto an offered one; otherwise it passes
     *  through unchanged. */
    fun snapSaved(saved: Int?, offered: List<Int>): Int? {
        // Null, empty offered list, or an already-offered rate all pass straight through.
        if (saved == null || offered.isEmpty() || saved in offered) return saved
        // FpsEnforcementPlan picks the offered rate; if it yields null, the unmatched saved rate
        // is kept.
        return FpsEnforcementPlan.refreshFor(saved, offered) ?: saved
    }

    /** Splices the saved rate into the dial when it isn't offered but is one of the panel's
     *  modes. No-op otherwise. */
    fun dialogRates(offered: List<Int>, saved: Int?, panelModes: List<Int>): List<Int> =
        if (saved != null && saved !in offered && saved in panelModes) {
            (offered + saved).distinct().sorted()
        } else {
            // A saved rate the panel doesn't support is never spliced in, so the dial shows only
            // offered rates.
            offered
        }

    /** An in-chip saved rate stays the default, else it is snapped. */
    fun dialogInitial(saved: Int?, chipRates: List<Int>): Int? =
        if (saved != null && saved !in chipRates) snapSaved(saved, chipRates) else saved

    /** Rates that can be pinned now. Non-dual: all positive rates. Dual-internal: the rates
     *  up to the tile ceiling (or DUAL_INTERNAL_SAFE_HZ), else just the lowest rate. */
    fun effectiveRates(rates: List<Int>, dualInternal: Boolean, tileCeilingHz: Int?): List<Int> {
        // Non-positive and duplicate rates are dropped first, so an all-zero list returns empty.
        val r = rates.filter { it > 0 }.distinct().sorted()
        if (!dualInternal || r.isEmpty()) return r
        // A null, zero or negative ceiling falls back to 60 Hz; e.g. rates [60, 90, 120] with no
        // ceiling give [60].
        val ceiling = (tileCeilingHz ?: 0).takeIf { it > 0 } ?: DUAL_INTERNAL_SAFE_HZ
        // If every rate exceeds the ceiling, the lowest rate is still offered so the list is never
        // empty here.
        return r.filter { it <= ceiling }.ifEmpty { listOf(r.first()) }
    }

    /** The write for one rate. Non-dual: the system-wide peak/min pin. Dual-internal: the
     *  user-preferred display mode for display 0. Null when the internal size is unknown. */
    fun setRateCommand(dualInternal: Boolean, mainWidth: Int?, mainHeight: Int?, hz: Int): String? =
        if (!dualInternal) {
            "settings put system peak_refresh_rate $hz; settings put system min_refresh_rate $hz"
        } else {
            // Both dimensions are needed for the mode command; a missing one means no write at
            // all.
            if (mainWidth != null && mainHeight != null)
                "cmd display set-user-preferred-display-mode $mainWidth $mainHeight $hz 0" else null
        }

    /** Clears the user-preferred display mode on dual-internal devices; null otherwise. */
    fun clearCommand(dualInternal: Boolean): String? =
        if (dualInternal) "cmd display clear-user-preferred-display-mode 0" else null

    /** Removes a leftover system-wide rate pin on dual-internal devices; null otherwise. */
    fun migrationCommand(dualInternal: Boolean): String? =
        if (dualInternal) UNSET_COMMAND else null
}
