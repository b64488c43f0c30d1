package com.dordenia.pulse.ui.v2

import androidx.compose.runtime.MutableState
import com.dordenia.pulse.model.DeviceSpecs
import kotlinx.coroutines.delay

// 1 Hz refresh of the live readings: `live` gets `readLive(displayCount)`, then a one-second pause.
internal suspend fun liveReadingsLoop(
    readLive: suspend (displayCount: Int) -> DeviceSpecs.Live,
    displayCount: Int,
    live: MutableState<DeviceSpecs.Live?>,
) {
    // Never returns on its own; it stops only when the calling coroutine is cancelled, since delay
    // is a cancellation point.
    while (true) { live.value = readLive(displayCount); delay(1000) }
}
