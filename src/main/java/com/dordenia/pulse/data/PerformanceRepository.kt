package com.dordenia.pulse.data

import com.dordenia.pulse.model.PerformanceProfile
import com.dordenia.pulse.model.ProfileSource

fun mergeImportedProfiles(
    currentProfiles: List<PerformanceProfile>,
    defaultBundledProfiles: List<PerformanceProfile>,
    importedProfiles: List<PerformanceProfile>,
): ImportedProfileMerge {
    val currentById = currentProfiles.associateBy { it.id }
    val defaultBundledById = defaultBundledProfiles.associateBy { it.id }
    val restoredBundledProfileIds = linkedSetOf<String>()
    // New imports are numbered after the existing profiles, so with 5 current profiles they get
    // order 5, 6 and so on.
    var nextNewProfileOrder = currentProfiles.size

    val mergedProfiles = importedProfiles.map { imported ->
        when {
            // The bundled check comes first, so an id that is both bundled and current keeps its
            // BUNDLED source.
            defaultBundledById[imported.id] != null -> {
                // An import matching a bundled default updates that bundled row in place, adopting only the
                // imported name and frequencies.
                val bundled = defaultBundledById.getValue(imported.id)
                restoredBundledProfileIds += bundled.id
                // A bundled profile that is missing from the current list is rebuilt from the
                // bundled default.
                val current = currentById[imported.id] ?: bundled
                current.copy(
                    name = imported.name,
                    maxFrequencies = imported.maxFrequencies,
                    source = ProfileSource.BUNDLED,
                    editsExistingBundledProfile = true,
                    isSynced = true,
                )
            }
            currentById[imported.id] != null -> {
                val current = currentById.getValue(imported.id)
                current.copy(
                    name = imported.name,
                    maxFrequencies = imported.maxFrequencies,
                    source = ProfileSource.USER,
                    editsExistingBundledProfile = true,
                    isSynced = true,
                )
            }
            else -> imported.copy(
                source = ProfileSource.USER,
                order = nextNewProfileOrder++,
                editsExistingBundledProfile = true,
                isSynced = true,
            )
        }
    }

    // Only imported profiles are returned; current profiles absent from the import are left out of
    // the list.
    return ImportedProfileMerge(
        profiles = mergedProfiles,
        restoredBundledProfileIds = restoredBundledProfileIds,
    )
}
