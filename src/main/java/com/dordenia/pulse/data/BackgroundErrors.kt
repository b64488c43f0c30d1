package com.dordenia.pulse.data

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Exception handler for long-lived background coroutines: an uncaught exception is logged
 * instead of crashing the process, so the loop's service stays alive.
 */
object BackgroundErrors {
    fun handler(tag: String) =
        CoroutineExceptionHandler { _, throwable ->
            PulseLog.e(tag, "background job failed (kept the service alive)", throwable)
        }
}
