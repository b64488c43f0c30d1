/*
 * Binds the suspending TunerViewModel.readTelemetry to one view model as a suspend () ->
 * TelemetrySnapshot.
 */
package com.dordenia.pulse

import com.dordenia.pulse.data.TelemetrySnapshot
import com.dordenia.pulse.ui.TunerViewModel

// Suspend reference: compiles to a one-argument function taking the continuation.
internal class ReadTelemetryFunction(
    receiver: Any,
) : BoundReference(
    1,
    receiver,
    TunerViewModel::class.java,
    "readTelemetry",
    "readTelemetry(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0
), suspend () -> TelemetrySnapshot {
    /**
     * The descriptor returns Object because the call may suspend instead of yielding a snapshot at
     * once, so invoke must run inside a coroutine.
     */
    override suspend fun invoke(): TelemetrySnapshot {
        return (receiver as TunerViewModel).readTelemetry()
    }
}
