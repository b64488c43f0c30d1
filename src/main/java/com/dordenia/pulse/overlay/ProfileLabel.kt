package com.dordenia.pulse.overlay

import com.dordenia.pulse.model.PerAppConfig

/**
 * Resolves the quick-access "active profile" chip label shown on the in-game
 * overlay. This is a pure decision table: callers gather the platform state
 * (binding, tier, saved name) and hand plain values here.
 *
 * Priority (highest first):
 *  1. [autoTdpRunning] → "AutoTDP"  (the live controller owns the budget)
 *  2. [binding] is an auto-off binding → "Stock"
 *  3. [binding] parses via [PerAppConfig.tierFromBinding] → that tier's label
 *  4. [binding] resolves via [savedProfileName] → the saved profile's name
 *     (null falls through)
 *  5. [globalTierLabel] — the global apply tier (no per-game override)
 */
object ProfileLabel {

    const val AUTO_TDP = "AutoTDP"
    const val STOCK = "Stock"

    /**
     * @param autoTdpRunning whether the AutoTDP controller is live.
     * @param binding the per-game binding string; null = inherit the global default.
     * @param globalTierLabel the global apply tier's label.
     * @param savedProfileName resolves a binding to its saved profile name; null when
     *   there is none (the resolver then falls through to the global).
     */
    fun resolve(
        autoTdpRunning: Boolean,
        binding: String?,
        globalTierLabel: String,
        savedProfileName: (String) -> String?,
    ): String {
        // Checked before the binding so a live controller always wins, even over a per-game
        // override or an auto-off binding.
        if (autoTdpRunning) return AUTO_TDP
        if (binding != null) {
            // Auto-off is tested before tier parsing, so an auto-off string never reaches the tier
            // or saved-profile lookups.
            if (PerAppConfig.isAutoOff(binding)) return STOCK
            PerAppConfig.tierFromBinding(binding)?.label?.let { return it }
            // Runs only when the binding names no tier; a null result falls through to the global
            // label instead of showing a blank chip.
            savedProfileName(binding)?.let { return it }
        }
        // Reached for a null binding and for a binding that neither parses nor resolves.
        return globalTierLabel
    }
}
