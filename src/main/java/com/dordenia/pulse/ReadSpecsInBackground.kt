package com.dordenia.pulse

import com.dordenia.pulse.data.DeviceInfoReader
import com.dordenia.pulse.model.DeviceSpecs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends the caller until the read finishes, keeping blocking device reads off the main thread.
 */
internal suspend fun readSpecsInBackground(activity: MainActivity): DeviceSpecs.Fixed =
    // Reads the fixed device specs on the IO dispatcher.
    withContext(Dispatchers.IO) { DeviceInfoReader.readFixed(activity) }
