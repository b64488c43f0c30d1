/*
 * Holds stored profiles, deleted bundled profile ids, display order and last values as one
 * immutable value.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.model.PerformanceProfile

internal data class PartialStorageState(
    val storedProfiles: List<PerformanceProfile>,
    val deletedBundledProfileIds: Set<String>,
    val displayOrder: List<String>,
    val lastValues: Map<Int, Int>
)
