/*
 * Reads and sets CPU scaling governors in each policy's sysfs directory, ignoring GPU policies.
 * Writes are built as shell statement lists in the companion object and run through RootSupport in
 * one call. OPTIONS links UI labels to ordered governor names, used both to choose a name and to
 * look a name up.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.model.CpuPolicyInfo
import com.dordenia.pulse.root.RootSupport

class GovernorController {
    fun readGovernor(policy: CpuPolicyInfo): String? =
        cat("${policy.policyPath}/scaling_governor")

    /**
     * Splits on any run of whitespace and drops blank pieces, so a trailing newline adds no empty
     * entry. A null read gives an empty list.
     */
    fun availableGovernors(policy: CpuPolicyInfo): List<String> =
        cat("${policy.policyPath}/scaling_available_governors")
            ?.split(Regex("\\s+"))
            ?.filter { it.isNotBlank() }
            .orEmpty()

    fun setGovernorRaw(policies: List<CpuPolicyInfo>, governor: String): Boolean {
        val cpuPolicies = policies.filterNot { it.isGpu }
        if (cpuPolicies.isEmpty() || governor.isBlank()) return false
        RootSupport.runRootStatements(governorStatements(policies, governor))
        return true
    }

    /** Apply [option] to every CPU-class policy, using the first candidate the first policy offers, else the option's first candidate. */
    fun setGovernor(policies: List<CpuPolicyInfo>, option: GovernorOption): String? {
        val cpuPolicies = policies.filterNot { it.isGpu }
        if (cpuPolicies.isEmpty()) return null
        val available = availableGovernors(cpuPolicies.first())
        // Matching ignores case but returns the candidate's own spelling. For Balanced with
        // available "schedutil performance", walt misses and schedutil is returned. With no match
        // at all, walt is written anyway.
        val supported = option.candidates.firstOrNull { cand -> available.any { it.equals(cand, true) } }
            ?: option.candidates.first()
        RootSupport.runRootStatements(governorStatements(policies, supported))
        return supported
    }

    companion object {
        val OPTIONS: List<GovernorOption> = listOf(
            GovernorOption("Performance", listOf("performance")),
            GovernorOption("Balanced", listOf("walt", "schedutil", "sched_pixel")),
            GovernorOption("Power Save", listOf("powersave"))
        )

        fun governorStatements(policies: List<CpuPolicyInfo>, governor: String): List<String> = buildList {
            policies.filterNot { it.isGpu }.forEach { p ->
                val path = "${p.policyPath}/scaling_governor"
                // Each non-GPU policy gets three statements: open the permission, write the quoted
                // value, then set the mode back to 644.
                addAll(listOf("chmod 666 $path", "echo ${shellQuote(governor)} > $path", "chmod 644 $path"))
            }
        }

        /**
         * Each ' becomes '\'' so the value stays one literal shell word.
         */
        private fun shellQuote(value: String): String =
            "'" + value.replace("'", "'\\''") + "'"

        /** Map a raw governor string back to its option. */
        fun optionForGovernor(governor: String?): GovernorOption? {
            if (governor.isNullOrBlank()) return null
            return OPTIONS.firstOrNull { opt -> opt.candidates.any { it.equals(governor, true) } }
        }
    }
}
