package com.dordenia.pulse.data

/**
 * Process-global accounting for the root-shell data plane's health: the number of consecutive
 * failures seen so far.
 */
object PulseRootHealth {

    /** Number of consecutive failures treated as unhealthy. */
    const val FAILURE_THRESHOLD = 8

    /** Consecutive failures. `@Volatile`: written and read from different threads. */
    @Volatile
    var consecutiveFailures = 0
}
