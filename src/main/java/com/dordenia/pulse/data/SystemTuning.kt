package com.dordenia.pulse.data

import com.dordenia.pulse.root.RootSupport
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shared root sysfs/procfs helpers used across the data layer.
 */

private val cpuLoadUnavailableReported = AtomicBoolean(false)

/** Reads [path] through a root shell; null when the reply is missing or blank. */
internal fun cat(path: String): String? {
    val escaped = path.replace("'", "'\\''")
    return RootSupport.runRootCommand("" + escaped + "' 2>/dev/null")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
}

/** Keeps only the per-core `cpuN` lines of a /proc/stat reply; null when there are none. */
fun normalizeProcStatReply(raw: String?): String? =
    raw?.split(*charArrayOf())
        ?.map { it.trim() }
        ?.filter { it.length > 3 && it.startsWith("cpu") && it[3].isDigit() }
        ?.takeIf { it.isNotEmpty() }
        ?.joinToString("\n")

/** Logs the reason only the first time CPU load turns out to be unavailable. */
internal fun reportCpuLoadUnavailable(why: String) {
    if (cpuLoadUnavailableReported.compareAndSet(false, true)) {
        PulseLog.w("PulseTelemetry", "cpu load unavailable: $why")
    }
}
