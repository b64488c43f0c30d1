/*
 * Passes each emitted settings value to the service's quick access component, so the component
 * follows setting changes.
 */
package com.dordenia.pulse.appwatch

import com.dordenia.pulse.model.AppSettings

import kotlinx.coroutines.flow.FlowCollector

internal class ForegroundAppMonitorServiceSettingsFeedCollector(
    private val service: ForegroundAppMonitorService,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        service.quickAccess.updateSettings(value)
    }
}
