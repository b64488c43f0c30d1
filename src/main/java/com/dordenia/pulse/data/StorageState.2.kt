package com.dordenia.pulse.data

import com.dordenia.pulse.model.PerformanceProfile

/**
 * Immutable snapshot of the persisted store.
 */
internal data class StorageState(
    val storedProfiles: List<PerformanceProfile>,
    val deletedBundledProfileIds: Set<String>,
    val displayOrder: List<String>,
    val lastValues: Map<Int, Int>,
    val selectedProfileId: String?,
    val lastAppliedDisplayProfileId: String?,
)
