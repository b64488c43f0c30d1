/*
 * Builds one set of the app's stores and controllers over the application context. The repository
 * gets this container's own profile and settings stores, and each new container ties detailed
 * logging to its settings store.
 */
package com.dordenia.pulse

import android.content.Context
import com.dordenia.pulse.data.PerAppConfigStorage
import com.dordenia.pulse.data.PerformanceRepository
import com.dordenia.pulse.data.ProfileStorage
import com.dordenia.pulse.data.PulseLog
import com.dordenia.pulse.data.RefreshRateController
import com.dordenia.pulse.data.SettingsStorage

/** The app's stores and controllers, built for one screen, service or receiver. */
class AppContainer(context: Context) {
    /**
     * Only the application context is kept.
     */
    private val appContext = context.applicationContext

    val settingsStorage = SettingsStorage(appContext)
    val profileStorage = ProfileStorage(appContext)
    val perAppConfigStorage = PerAppConfigStorage(appContext)
    val repository = PerformanceRepository(appContext, profileStorage, settingsStorage)
    val refreshRateController = RefreshRateController(appContext)

    init {
        PulseLog.followDetailedLogging(appContext, settingsStorage)
    }
}
