package com.dordenia.pulse.ui

import com.dordenia.pulse.model.AppliedTruth
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.model.TunerState

/**
 * Whether `tier` is not reflected in the current state. While loading, or without the
 * privileged server, this is always false.
 */
fun isTierNotApplied(
    s: TunerState,
    pending: Map<Int, Int>,
    tier: PowerTier,
    autoTdp: Boolean,
): Boolean {
    // Loading or missing privileged-server state carries no reliable applied values, so no warning
    // is raised from it.
    if (s.isLoading || !s.isPServerAvailable) return false
    return AppliedTruth.tierNotApplied(
        tier, autoTdp, pending.isNotEmpty(),
        s.lastAppliedDisplayProfileId, s.policies, s.currentValues, s.actualValues,
    )
}
