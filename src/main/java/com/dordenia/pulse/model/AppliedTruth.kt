package com.dordenia.pulse.model

/**
 * One question the card cannot be allowed to lie about: was the last-applied power tier
 * **genuinely not applied**? Pure (Android-free) so it is testable without a device.
 */
object AppliedTruth {

    /**
     * `true` when every policy the tier caps below its selectable max still reads back at or
     * above that max, i.e. the cap did not take.
     *
     * Manual edits, tier MAX, the auto-TDP loop and the virtual stock profile are exempt, as is
     * a call with no policies or no readback.
     */
    fun tierNotApplied(
        tier: PowerTier,
        autoTdpDefault: Boolean,
        hasPendingEdits: Boolean,
        lastAppliedProfileId: String?,
        policies: List<CpuPolicyInfo>,
        expected: Map<Int, Int>,
        actual: Map<Int, Int>,
    ): Boolean {
        // Pending edits or the auto-TDP default mean no fixed tier is in force, so there is
        // nothing to check against.
        if (autoTdpDefault || hasPendingEdits) return false
        if (tier == PowerTier.MAX) return false
        if (lastAppliedProfileId == ProfileStateResolver.STOCK_ID) return false
        if (policies.isEmpty() || actual.isEmpty()) return false
        // Only policies whose expected cap is positive and strictly below the selectable max
        // count; a cap of 0, a missing entry or one at the max never shows as a miss.
        val floored = policies.filter { p ->
            val min = expected[p.id] ?: return@filter false
            min in 1 until p.selectableMaxFreq
        }
        if (floored.isEmpty()) return false
        // A capped policy without a readback does not count as not applied.
        return floored.all { p ->
            val max = actual[p.id]
            // A readback at or above the max means the cap did not hold; one unit below it counts
            // as applied.
            max != null && max >= p.selectableMaxFreq
        }
    }
}
