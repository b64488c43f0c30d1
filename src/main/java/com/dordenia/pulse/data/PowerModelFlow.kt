/*
 * A cold Flow of nullable PowerModel: each collect subscribes to the preferences flow again and
 * routes every snapshot through a new PowerModelCollector.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PowerModelFlow(
    private val upstream: Flow<Preferences>,
    private val storage: SettingsStorage,
) : Flow<PowerModel?> {
    override suspend fun collect(collector: FlowCollector<PowerModel?>) {
        upstream.collect(PowerModelCollector(collector, storage))
    }
}
