package com.dordenia.pulse.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide observable chip position, shared between composables that have no common
 * parent. Null until a value is set.
 */
object CrimsonStarGap {
    /**
     * Compose state, so a write recomposes every reader in any composable.
     */
    var chipRight by mutableStateOf<Float?>(null)
}
