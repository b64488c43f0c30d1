package com.dordenia.pulse.data

import java.io.File

/**
 * Production [SysfsFileSystem] that delegates directly to the JVM's file APIs.
 * Lists the directories under the root whose names start with "policy".
 */
class RealSysfsFileSystem : SysfsFileSystem {
    /**
     * A null listing from a missing or unreadable root becomes an empty list, not an error.
     */
    override fun listPolicyDirectories(root: String): List<String> = File(root)
        .listFiles()
        .orEmpty()
        .filter { it.isDirectory && it.name.startsWith("policy") }
        .map { it.absolutePath }
}
