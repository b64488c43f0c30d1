package com.dordenia.pulse.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

// The tick only forces a re-emission; the storage snapshot passes through unchanged.
internal fun observeStorageState(
    refreshTicks: Flow<Int>,
    completeStorageState: Flow<StorageState>,
): Flow<StorageState> = combine(refreshTicks, completeStorageState) { _, storage -> storage }
