/*
 * Reads live device specs on the IO dispatcher, passing the display count and the CPU and GPU
 * temperatures from the telemetry snapshot.
 */
package com.dordenia.pulse

import com.dordenia.pulse.data.DeviceInfoReader
import com.dordenia.pulse.model.DeviceSpecs
import com.dordenia.pulse.ui.v2.LiveTelemetry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LiveDisplaysLoader(
    private val activity: MainActivity,
    private val live: LiveTelemetry,
) {
    suspend operator fun invoke(displays: Int): DeviceSpecs.Live =
        withContext(Dispatchers.IO) {
            DeviceInfoReader.readLive(
                activity,
                displays,
                live.snap.cpuTempC,
                live.snap.gpuTempC,
            )
        }
}
