/*
 * Decodes each Preferences snapshot's profiles entry through ProfileStorageCodec.parseProfiles and
 * emits the resulting PerformanceProfile list downstream; an unset entry reaches the codec as
 * null.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import com.dordenia.pulse.model.PerformanceProfile
import kotlinx.coroutines.flow.FlowCollector

internal class ProfilesFlowCollector(
    private val downstream: FlowCollector<List<PerformanceProfile>>,
    private val storage: ProfileStorage
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(ProfileStorageCodec.parseProfiles(value[storage.profilesKey]))
    }
}
