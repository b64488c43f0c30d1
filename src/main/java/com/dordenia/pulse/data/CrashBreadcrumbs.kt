package com.dordenia.pulse.data

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/** The most recent log lines, in memory, for the crash file [PulseCrashHandler] writes. */
class CrashBreadcrumbs(private val capacity: Int = CAPACITY) {
    private val lines = ArrayDeque<String>(capacity)
    /**
     * SimpleDateFormat keeps mutable state. It is used only inside the synchronized add.
     */
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun add(line: String) {
        // At capacity, the oldest line is dropped before the new one is added.
        if (lines.size == capacity) lines.removeFirst()
        lines.addLast("${stamp.format(Date())} $line")
    }

    /** Oldest first. */
    @Synchronized
    fun snapshot(): List<String> = lines.toList()

    companion object {
        const val CAPACITY = 64
        val shared = CrashBreadcrumbs()
    }
}
