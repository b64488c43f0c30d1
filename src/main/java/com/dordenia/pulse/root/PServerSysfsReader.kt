package com.dordenia.pulse.root

import android.content.Context
import com.dordenia.pulse.data.PrivilegedSysfsReader

/**
 * Reads privileged sysfs files through the root shell.
 *
 * One `cat` per read; single quotes in paths are escaped for the
 * single-quoted form.
 */
class PServerSysfsReader(private val context: Context) : PrivilegedSysfsReader {
    override fun readText(path: String): String? {
        // Each quote becomes quote, backslash-quote, quote, which closes the quoted string, adds a
        // literal quote and reopens it: a'b becomes 'a'\''b'.
        val escaped = path.replace("'", "'\\''")
        // A null from the root command ends the read with null too, so callers get the same result
        // as for empty output.
        val output = RootSupport.runRootCommand("cat '$escaped' 2>/dev/null") ?: return null
        // stderr is discarded, so empty output is treated as a failed read.
        return output.trim().ifEmpty { null }
    }
}
