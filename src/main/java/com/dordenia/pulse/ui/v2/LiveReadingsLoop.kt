package com.dordenia.pulse.ui.v2

import androidx.compose.runtime.MutableState
import com.dordenia.pulse.model.DeviceSpecs
import kotlinx.coroutines.delay

// Refresh 1 Hz des lectures en direct : `live` reçoit `readLive(displayCount)`, puis pause d'une seconde.
internal suspend fun liveReadingsLoop(
    readLive: suspend (displayCount: Int) -> DeviceSpecs.Live,
    displayCount: Int,
    live: MutableState<DeviceSpecs.Live?>,
) {
    // Never returns on its own; it stops only when the calling coroutine is cancelled, since delay
    // is a cancellation point.
    while (true) { live.value = readLive(displayCount); delay(1000) }
}
