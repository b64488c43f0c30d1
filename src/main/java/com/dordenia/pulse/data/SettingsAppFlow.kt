/*
 * Exposes the preferences stream as a cold Flow of AppSettings, mapping every snapshot through a
 * new SettingsAppCollector built for each collect call.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import com.dordenia.pulse.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsAppFlow(
    private val preferencesFlow: Flow<Preferences>,
    private val storage: SettingsStorage,
) : Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        preferencesFlow.collect(SettingsAppCollector(collector, storage))
    }
}
