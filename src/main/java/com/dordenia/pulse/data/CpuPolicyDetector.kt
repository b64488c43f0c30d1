package com.dordenia.pulse.data

import com.dordenia.pulse.model.CpuPolicyInfo
import com.dordenia.pulse.model.DirectReadGate
import java.io.File

/**
 * Finds the device's frequency domains (cpufreq policies and the kgsl GPU) and reads their caps.
 * Files are read directly once a direct read has agreed with the privileged reader
 * ([DirectReadGate]); otherwise through [privileged].
 */
class CpuPolicyDetector(
    private val privileged: PrivilegedSysfsReader,
    private val fs: SysfsFileSystem = RealSysfsFileSystem(),
) {
    private val gate = DirectReadGate { state, why -> PulseLog.i(TAG, "direct sysfs reads $state: $why") }

    fun readText(path: String): String? =
        gate.read({ File(path).readText().trim().ifEmpty { null } }, { privileged.readText(path)?.trim() })

    /** CPU policies by id, then the GPU when kgsl reports its frequencies. */
    fun detectPolicies(): List<CpuPolicyInfo> {
        val cpus = fs.listPolicyDirectories(CPUFREQ_ROOT).mapNotNull { dir ->
            val id = dir.substringAfterLast("policy").toIntOrNull() ?: return@mapNotNull null
            val freqs = numbers(readText("$dir/scaling_available_frequencies")).map { it.toInt() }.sorted()
            val min = readText("$dir/cpuinfo_min_freq")?.toIntOrNull() ?: freqs.firstOrNull() ?: return@mapNotNull null
            // cpuinfo limits come first, then the ends of the frequency table. A policy with
            // neither is dropped.
            val max = readText("$dir/cpuinfo_max_freq")?.toIntOrNull() ?: freqs.lastOrNull() ?: return@mapNotNull null
            // Without a frequency table, the supported list is just min and max, or one value when
            // they match.
            CpuPolicyInfo(id, dir, false, min, max, freqs.ifEmpty { listOf(min, max).distinct() })
        }.sortedByPolicyId()
        return cpus + listOfNotNull(detectGpu())
    }

    private fun detectGpu(): CpuPolicyInfo? {
        val khz = numbers(readText("$KGSL_ROOT/gpu_available_frequencies"))
            .map { (it / 1000).toInt() }.filter { it > 0 }.distinct().sorted()
        if (khz.isEmpty()) return null
        return CpuPolicyInfo(GPU_POLICY_ID, KGSL_ROOT, true, khz.first(), khz.last(), khz)
    }

    /** Each policy's cap in kHz: `scaling_max_freq`, or the GPU step at `max_pwrlevel`. */
    fun readCurrentMaxValues(policies: List<CpuPolicyInfo>): Map<Int, Int> = policies.mapNotNull { p ->
        val value = if (p.isGpu) {
            readText("${p.policyPath}/max_pwrlevel")?.toIntOrNull()
                ?.let { level -> p.supportedFrequencies.getOrNull(p.supportedFrequencies.lastIndex - level) }
        } else {
            readText("${p.policyPath}/scaling_max_freq")?.toIntOrNull()
        }
        value?.let { p.id to it }
    }.toMap()

    private fun numbers(text: String?): List<Long> =
        text?.split(Regex("\\s+"))?.mapNotNull { it.toLongOrNull() }.orEmpty()

    companion object {
        private const val TAG = "PulseDetect"
        const val CPUFREQ_ROOT = "/sys/devices/system/cpu/cpufreq"
        const val KGSL_ROOT = "/sys/class/kgsl/kgsl-3d0"

        /** The GPU's id in value maps; CPU policies use their first CPU's number. */
        const val GPU_POLICY_ID = 100
    }
}
