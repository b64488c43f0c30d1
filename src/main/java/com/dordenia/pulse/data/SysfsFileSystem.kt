package com.dordenia.pulse.data

/**
 * Thin seam over filesystem discovery.
 */
fun interface SysfsFileSystem {
    /** Paths of the policy directories under [root]. */
    fun listPolicyDirectories(root: String): List<String>
}
