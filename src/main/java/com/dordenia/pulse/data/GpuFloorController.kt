/*
 * Sets the GPU power-level floor through min_pwrlevel and max_pwrlevel under a given kgsl root,
 * using root shell commands. Each write opens the file to 666, echoes the value, then sets it to
 * 444.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.root.RootSupport

class GpuFloorController {
    fun readMinLevel(kgslRoot: String): Int? =
        RootSupport.runRootCommand("cat $kgslRoot/min_pwrlevel")?.trim()?.toIntOrNull()

    fun setFloorLevel(kgslRoot: String, floorLevel: Int): Boolean {
        val path = "$kgslRoot/min_pwrlevel"
        RootSupport.runRootCommand("chmod 666 $path; echo $floorLevel > $path; chmod 444 $path")
        return true
    }

    fun lockToCurrentCap(kgslRoot: String): Int? {
        val maxPath = "$kgslRoot/max_pwrlevel"
        val minPath = "$kgslRoot/min_pwrlevel"
        // An unreadable or non-numeric max_pwrlevel returns null before anything is written.
        val maxLevel = RootSupport.runRootCommand("cat $maxPath")?.trim()?.toIntOrNull() ?: return null
        // Writing the read max level into both files limits the range to that single level. The
        // result is min_pwrlevel read back afterwards.
        RootSupport.runRootStatements(lockStatements(kgslRoot, maxLevel))
        return RootSupport.runRootCommand("cat $minPath")?.trim()?.toIntOrNull()
    }

    companion object {
        fun lockStatements(kgslRoot: String, level: Int): List<String> {
            val maxPath = "$kgslRoot/max_pwrlevel"
            val minPath = "$kgslRoot/min_pwrlevel"
            return listOf(
                "chmod 666 $maxPath",
                "chmod 666 $minPath",
                "echo $level > $maxPath",
                "echo $level > $minPath",
                "chmod 444 $maxPath",
                "chmod 444 $minPath"
            )
        }
    }
}
