/*
 * Holds merged imported profiles and the IDs of restored bundled profiles.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.model.PerformanceProfile

data class ImportedProfileMerge(
    val profiles: List<PerformanceProfile>,
    val restoredBundledProfileIds: Set<String>
)
