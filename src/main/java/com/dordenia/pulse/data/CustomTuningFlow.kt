/*
 * A cold Flow of CustomTuning: each collect subscribes to the preferences flow again and decodes
 * every snapshot through a new CustomTuningCollector.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences

import com.dordenia.pulse.model.CustomTuning

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomTuningFlow(
    private val upstream: Flow<Preferences>,
    private val storage: SettingsStorage,
) : Flow<CustomTuning> {
    override suspend fun collect(collector: FlowCollector<CustomTuning>) {
        upstream.collect(CustomTuningCollector(collector, storage))
    }
}
