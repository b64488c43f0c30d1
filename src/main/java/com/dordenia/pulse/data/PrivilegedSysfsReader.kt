package com.dordenia.pulse.data

/** Reads a sysfs/procfs file that the app itself may not be allowed to read. */
fun interface PrivilegedSysfsReader {
    /** The file's text, or null when it cannot be read. */
    fun readText(path: String): String?
}
