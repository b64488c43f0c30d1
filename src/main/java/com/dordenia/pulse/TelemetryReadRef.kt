/*
 * Wraps a view model as a suspend function that returns its telemetry reading.
 */
package com.dordenia.pulse

import com.dordenia.pulse.data.TelemetrySnapshot
import com.dordenia.pulse.ui.TunerViewModel

internal class TelemetryReadRef(private val receiver: TunerViewModel) {
    suspend operator fun invoke(): TelemetrySnapshot = receiver.readTelemetry()
}
