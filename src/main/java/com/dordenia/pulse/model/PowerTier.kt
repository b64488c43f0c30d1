package com.dordenia.pulse.model

/**
 * The power tiers of the Tune page, the tile and the per-game bindings. [label] is what is stored
 * (`activeTier`) and shown.
 */
enum class PowerTier(val label: String) {
    /**
     * Per-game bindings store these constant names, so renaming a constant breaks bindings already
     * saved.
     */
    MAX("Max"),
    BALANCED("Balanced"),
    POWER_SAVING("Power saving"),
    CUSTOM("Custom"),
}
