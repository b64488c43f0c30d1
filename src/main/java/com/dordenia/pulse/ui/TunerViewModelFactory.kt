/*
 * Builds the TunerViewModel for ViewModelProvider, passing on the repository, settings storage,
 * per-app config storage and refresh rate controller it was constructed with. The modelClass
 * argument is ignored, so the result is cast unchecked to T.
 */
package com.dordenia.pulse.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dordenia.pulse.data.PerAppConfigStorage
import com.dordenia.pulse.data.PerformanceRepository
import com.dordenia.pulse.data.RefreshRateController
import com.dordenia.pulse.data.SettingsStorage

class TunerViewModelFactory(
    private val repository: PerformanceRepository,
    private val settingsStorage: SettingsStorage,
    private val perAppConfigStorage: PerAppConfigStorage,
    private val refreshRateController: RefreshRateController,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return TunerViewModel(repository, settingsStorage, perAppConfigStorage, refreshRateController) as T
    }
}
