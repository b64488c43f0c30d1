package com.dordenia.pulse.data

import com.dordenia.pulse.model.CpuPolicyInfo
import com.dordenia.pulse.root.RootSupport
import kotlin.math.abs

/**
 * Applies a CPU frequency floor across every CPU cluster except the prime, which is
 * left on stock. Applied with a single batched root session; resets to each
 * cluster's own min when off.
 */
class CpuFloorController {

    /** Enable (percent > 0) or reset (percent <= 0) the floor. Returns false if no usable policy. */
    fun setFloor(policies: List<CpuPolicyInfo>, percent: Int): Boolean {
        val cpu = policies.filter { !it.isGpu }
        if (cpu.isEmpty()) return false
        if (percent <= 0) {
            RootSupport.runRootStatements(resetStatements(cpu))
            return true
        }
        val floorable = floorableClusters(cpu)
        val statements = floorable.flatMap { p ->
            val currentCap = cat("${p.policyPath}/scaling_max_freq")?.toIntOrNull()
            val target = floorTargetFor(p, percent, currentCap)
            val path = "${p.policyPath}/scaling_min_freq"
            // Permissions are opened only around the write and restored to 644 after it.
            listOf("chmod 666 $path", "echo $target > $path", "chmod 644 $path")
        }
        // Nothing to floor still counts as success, since usable policies exist.
        if (statements.isEmpty()) return true
        // Single batched root session for all writes.
        RootSupport.runRootStatements(statements)
        return true
    }

    companion object {
        fun resetStatements(cpu: List<CpuPolicyInfo>): List<String> =
            cpu.filter { !it.isGpu }.flatMap { p ->
                val path = "${p.policyPath}/scaling_min_freq"
                listOf("chmod 666 $path", "echo ${p.minFreq} > $path", "chmod 644 $path")
            }

        /** Clusters that get the floor: every CPU cluster except the highest-capability prime. */
        internal fun floorableClusters(cpu: List<CpuPolicyInfo>): List<CpuPolicyInfo> {
            // On equal selectableMaxFreq the first such cluster counts as prime; a single-cluster
            // list is therefore left with nothing to floor.
            val primeId = cpu.maxByOrNull { it.selectableMaxFreq }?.id
            return cpu.filter { primeId == null || it.id != primeId }
        }

        /**
         * Target min_freq for one cluster: [percent] of its ceiling snapped to the nearest
         * supported frequency, clamped so we never set min > cap.
         */
        internal fun floorTargetFor(p: CpuPolicyInfo, percent: Int, currentCap: Int?): Int {
            // Integer math truncates before snapping: selectableMaxFreq 2400000 at 35% gives
            // 840000; the product must stay within Int range.
            val t = p.selectableMaxFreq * percent / 100
            // Ties keep the first closest entry in list order; an empty frequency list falls back
            // to the cluster's own min.
            val snapped = p.supportedFrequencies.minByOrNull { abs(it - t) } ?: p.minFreq
            // A readable current cap wins over the snapped target, so min never exceeds max; an
            // unreadable cap leaves the target unclamped.
            return if (currentCap != null) minOf(snapped, currentCap) else snapped
        }
    }
}
