/*
 * Reloads the stored latest anomaly into Compose state only while the settings screen is shown; a
 * null read becomes an empty string.
 */
package com.dordenia.pulse

import androidx.compose.runtime.MutableState
import com.dordenia.pulse.data.LatestAnomalyStore

internal fun MainActivity.refreshLatestAnomaly(
    showSettingsState: MutableState<Boolean>,
    latestAnomalyState: MutableState<String>,
) {
    if (showSettingsState.value) {
        latestAnomalyState.value = LatestAnomalyStore.read(this).orEmpty()
    }
}
