package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import com.dordenia.pulse.model.PerformanceProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ProfilesFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage
) : Flow<List<PerformanceProfile>> {
    /**
     * Cold flow: every collect starts a new upstream collection and decodes each snapshot into
     * profiles.
     */
    override suspend fun collect(collector: FlowCollector<List<PerformanceProfile>>) {
        upstream.collect(ProfilesFlowCollector(collector, storage))
    }
}
