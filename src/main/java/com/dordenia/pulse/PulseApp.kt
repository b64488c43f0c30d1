/*
 * Installs the Pulse crash handler once, when the application process starts.
 */
package com.dordenia.pulse

import android.app.Application
import com.dordenia.pulse.data.PulseCrashHandler

class PulseApp : Application() {
    override fun onCreate() {
        super.onCreate()
        PulseCrashHandler.install(this)
    }
}
