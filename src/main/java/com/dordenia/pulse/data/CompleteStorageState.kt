/*
 * Joins the partial stored snapshot with the selected and last-applied display profile ids into
 * one full StorageState.
 */
package com.dordenia.pulse.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Nothing is emitted until all three flows have emitted once; after that, any change yields a new
 * state.
 */
internal fun completeStorageState(
    storageState: Flow<PartialStorageState>,
    selectedProfileId: Flow<String?>,
    lastAppliedDisplayProfileId: Flow<String?>,
): Flow<StorageState> =
    combine(storageState, selectedProfileId, lastAppliedDisplayProfileId) { partial, selected, lastApplied ->
        StorageState(
            partial.storedProfiles,
            partial.deletedBundledProfileIds,
            partial.displayOrder,
            partial.lastValues,
            selected,
            lastApplied,
        )
    }
