package com.dordenia.pulse.model

import kotlinx.serialization.Serializable

/** Snapshot of what was applied while the foreground package's policy was in effect. */
@Serializable
data class PerAppRestoreState(
    val values: Map<Int, Int> = emptyMap(),
    val appliedDisplayProfileId: String? = null,
    val activeTierLabel: String? = null,
    val fanMode: Int? = null,
    /** Explicit per-app fps target; null = system default on restore. */
    val refreshRateHz: Int? = null,
    /** Explicit per-app governor to restore. */
    val governor: String? = null,
    /**
     * Name of the tier to re-apply on restore instead of the captured snapshot.
     * null when restore uses the snapshot.
     */
    val reapplyTier: String? = null,
    /** Capture saw no numeric cap → restore = let system default govern. */
    val refreshWasUnset: Boolean = false,
) {
    /** The captured fps cap to re-apply on leave, or null if nothing was captured. 0 = system default. */
    val capturedRefreshOrUnset: Int?
        get() = refreshRateHz ?: if (refreshWasUnset) 0 else null

    /** The tier to re-apply on leave, or null to use the snapshot. */
    val reapplyTierOrNull: PowerTier?
        get() = reapplyTier?.let { name -> PowerTier.entries.find { it.name == name } }

    /**
     * Same state, but restore targets [tier]. Clears [governor] and keeps
     * [appliedDisplayProfileId] intact.
     */
    fun retargetedTo(tier: PowerTier): PerAppRestoreState =
        copy(activeTierLabel = tier.label, governor = null, reapplyTier = tier.name)

    /**
     * Restore targets the given [openClocks] map instead of a tier: replaces [values] and
     * clears [reapplyTier]. Other fields are kept.
     */
    fun retargetedToOpenClocks(openClocks: Map<Int, Int>): PerAppRestoreState =
        copy(values = openClocks, reapplyTier = null)
}
