/*
 * Builds the store snapshot in two steps: storageState merges four stored flows into a
 * PartialStorageState, to which the selected and last-applied ids are added later.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.model.PerformanceProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * No snapshot is emitted until each of the four flows has emitted; then every change to any one of
 * them produces a new one.
 */
internal fun storageState(
    storedProfiles: Flow<List<PerformanceProfile>>,
    deletedBundledProfileIds: Flow<Set<String>>,
    displayOrder: Flow<List<String>>,
    lastValues: Flow<Map<Int, Int>>,
): Flow<PartialStorageState> =
    combine(storedProfiles, deletedBundledProfileIds, displayOrder, lastValues) { profiles, deletedIds, order, values ->
        PartialStorageState(profiles, deletedIds, order, values)
    }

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
