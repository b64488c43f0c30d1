package com.dordenia.pulse.data

/**
 * Process-global flag that the on-disk profile store is corrupted.
 */
object PulseStoreHealth {
    /** `true` once the store is found broken. `@Volatile`: written and read from different threads. */
    @Volatile
    var corrupted = false
}
