package com.dordenia.pulse.overlay

// Process-local memory of the QuickAccess tab. It lives in an in-process
// object, so it is not persisted and starts at 0 in a new process.
object QuickAccessMemory {
    /** Index of the last selected QuickAccess tab. */
    var lastTab: Int = 0
}
