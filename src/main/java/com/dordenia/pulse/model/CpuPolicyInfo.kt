package com.dordenia.pulse.model

/**
 * One frequency domain: a cpufreq `policyN` directory, or the GPU (kgsl root) when [isGpu].
 * Frequencies are in kHz; [supportedFrequencies] is ascending, so index 0 is the slowest step.
 */
data class CpuPolicyInfo(
    val id: Int,
    val policyPath: String,
    val isGpu: Boolean,
    val minFreq: Int,
    val selectableMaxFreq: Int,
    val supportedFrequencies: List<Int>,
)
