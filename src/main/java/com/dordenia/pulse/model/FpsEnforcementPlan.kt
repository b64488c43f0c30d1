package com.dordenia.pulse.model

/**
 * Turns a frame-rate target into a panel refresh rate and, where possible, an fps cap.
 * Nothing here touches the device.
 */
object FpsEnforcementPlan {

    /** The lowest fps offered as a cap. */
    const val MIN_CAP_FPS: Int = 30

    /**
     * The caps a panel rate can pace: every integer divisor of [panelMaxHz] that is at
     * least [MIN_CAP_FPS].
     */
    fun capRatesFor(panelMaxHz: Int): List<Int> {
        if (panelMaxHz < MIN_CAP_FPS) return emptyList()
        val out = mutableListOf<Int>()
        // A pitch above panel / MIN_CAP_FPS would give a cap below the minimum. For 120 Hz the
        // pitches are 1..4, giving caps 120, 60, 40 and 30.
        for (p in 1..(panelMaxHz / MIN_CAP_FPS)) {
            // Only an integer pitch keeps `panel % cap == 0`.
            if (panelMaxHz % p != 0) continue
            val cap = panelMaxHz / p
            // This stays as a guard, although the loop bound already keeps every cap at or above
            // MIN_CAP_FPS.
            if (cap < MIN_CAP_FPS) continue
            out.add(cap)
        }
        // Caps come out in descending order as p grows, so they are sorted before returning.
        return out.distinct().sorted()
    }

    /**
     * The targets offered for [profile]: the sanitized panel rates (falling back to the
     * profile's own), or, where the profile can cap, the cap grid minus its unpaced caps.
     */
    fun offeredTargets(profile: DeviceProfile, panelRates: List<Int>): List<Int> {
        val clean = sanitize(panelRates)
        // The live panel rates win, and the profile's rates are used only when none are usable.
        val base = if (clean.isEmpty()) sanitize(profile.panelRates) else clean
        if (base.isEmpty()) return emptyList()
        return if (profile.capMechanism == CapMechanism.NONE) base
        else capGrid(base) - profile.unpacedCaps
    }

    /**
     * Resolve a target against the live panel rates.
     *
     * A target on the cap grid that the profile doesn't mark unpaced is capped and backed
     * by the panel rate from [capPanelFor]; otherwise only the panel is pinned via
     * [refreshFor]. With no usable panel rates the target alone is the proof.
     */
    fun resolve(profile: DeviceProfile, target: Int, panelRates: List<Int>): Enforcement {
        val panels = sanitize(panelRates)
        // With no panel rates there is nothing to pin or cap.
        if (panels.isEmpty()) return Enforcement(null, null, targetOnly = true)
        val cap = when {
            profile.capMechanism == CapMechanism.NONE -> null
            // The grid is built from the live rates, so a target only counts as capped if some
            // live rate divides it.
            target in capGrid(panels) && target !in profile.unpacedCaps -> target
            else -> null
        }
        // A capped target uses the fastest panel rate that divides it. For cap 40 with rates [60,
        // 120], the panel is 120.
        val refresh = if (cap != null) capPanelFor(cap, panels) else refreshFor(target, panels)
        // A pinned panel equal to the target enforces it on its own. Any other panel leaves the
        // target unproven.
        val targetOnly = cap == null && refresh != target
        return Enforcement(refreshHz = refresh, capFps = cap, targetOnly = targetOnly)
    }

    /**
     * The panel to pin for a target without a cap: the first rate the target divides,
     * else the first rate at or above the target, else the fastest rate. A non-positive
     * target takes the fastest rate.
     */
    fun refreshFor(target: Int, sortedRates: List<Int>): Int? {
        // A target that divides a rate comes first: target 30 with rates [60, 90] gives 60, even
        // though a rate closer above it might exist.
        return if (target <= 0) sortedRates.lastOrNull() else
            sortedRates.firstOrNull { it % target == 0 }
                ?: sortedRates.firstOrNull { it >= target }
                ?: sortedRates.lastOrNull()
    }

    /**
     * The panel mode backing a cap: the largest panel rate divisible by the cap.
     */
    fun capPanelFor(cap: Int, sortedRates: List<Int>): Int? =
        sortedRates.lastOrNull { cap > 0 && it % cap == 0 }

    /** Sorted, distinct, positive rates. */
    private fun sanitize(rates: List<Int>): List<Int> =
        rates.filter { it > 0 }.distinct().sorted()

    /**
     * The cap grid: the union of [capRatesFor] over every panel rate.
     */
    fun capGrid(sortedRates: List<Int>): List<Int> =
        sortedRates.flatMap { capRatesFor(it) }.distinct().sorted()

    /**
     * The operative enforcement. [capFps] is the engaged cap, if any, and [refreshHz] the
     * panel mode to pin; [targetOnly] means neither enforces the target itself.
     */
    data class Enforcement(
        val refreshHz: Int?,
        val capFps: Int?,
        val targetOnly: Boolean,
    )
}
