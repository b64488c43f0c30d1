package com.dordenia.pulse.model

import kotlinx.serialization.Serializable

/** Where a saved setup comes from: shipped with the app, or made by the user. */
enum class ProfileSource { BUNDLED, USER }

/**
 * A saved setup: a max frequency (kHz) per policy id. Special ids: "virtual_stock" (every policy at
 * its selectable max) and "virtual_manual" (values that match no setup).
 */
@Serializable
data class PerformanceProfile(
    val id: String,
    val name: String,
    val maxFrequencies: Map<Int, Int>,
    val source: ProfileSource = ProfileSource.USER,
    /** True once the user has saved over the row, so a bundled default no longer rewrites it. */
    val editsExistingBundledProfile: Boolean = false,
    val isSynced: Boolean = false,
    val order: Int = 0,
)
