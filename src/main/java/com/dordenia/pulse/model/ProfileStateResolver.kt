package com.dordenia.pulse.model

/** Which saved setup a set of values is. Pure. */
object ProfileStateResolver {
    const val STOCK_ID = "virtual_stock"
    const val MANUAL_ID = "virtual_manual"

    /** The stock setup: every policy at its selectable max. */
    fun stockProfile(policies: List<CpuPolicyInfo>): PerformanceProfile =
        PerformanceProfile(STOCK_ID, TilePlan.STOCK_PROFILE, policies.associate { it.id to it.selectableMaxFreq }, ProfileSource.BUNDLED)

    /** [state] with [values] in force and the setup they match marked active. */
    fun resolve(state: TunerState, values: Map<Int, Int>): TunerState {
        // Values go in first, because matching reads currentValues from the state it is given.
        val resolved = state.copy(currentValues = values)
        return resolved.copy(activeProfileId = preferredProfileForCurrentValues(resolved)?.id)
    }

    /**
     * The setup whose frequencies equal the current values on every policy: the selected one first,
     * then the saved ones in order, then stock. Null when none matches.
     */
    fun preferredProfileForCurrentValues(state: TunerState): PerformanceProfile? {
        // With no policies, `all` would be true for any setup, so report no match instead.
        if (state.policies.isEmpty()) return null
        // Sorting on the Boolean puts the selected setup first, and the stable sort keeps the rest
        // in saved order. Stock is tried last.
        val candidates = state.profiles.sortedByDescending { it.id == state.selectedProfileId } +
            stockProfile(state.policies)
        return candidates.firstOrNull { matches(it, state.policies, state.currentValues) }
    }

    /**
     * The null check stops a setup missing a policy from matching when that policy has no value
     * either (null == null).
     */
    private fun matches(profile: PerformanceProfile, policies: List<CpuPolicyInfo>, values: Map<Int, Int>): Boolean =
        policies.all { p -> profile.maxFrequencies[p.id] != null && profile.maxFrequencies[p.id] == values[p.id] }
}
