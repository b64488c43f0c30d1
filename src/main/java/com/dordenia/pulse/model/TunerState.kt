package com.dordenia.pulse.model

/** What the Tune page shows: the device's policies, the values in force and the saved setups. */
data class TunerState(
    val policies: List<CpuPolicyInfo> = emptyList(),
    /** Values the sliders show: the last applied values plus local edits. */
    val currentValues: Map<Int, Int> = emptyMap(),
    /** Values read back from the device. */
    val actualValues: Map<Int, Int> = emptyMap(),
    /** Saved setups in display order. */
    val profiles: List<PerformanceProfile> = emptyList(),
    val selectedProfileId: String? = null,
    /** The setup [currentValues] match, if any (set by [ProfileStateResolver.resolve]). */
    val activeProfileId: String? = null,
    val lastAppliedDisplayProfileId: String? = null,
    val isLoading: Boolean = true,
    /** Whether the privileged shell answers. */
    val isPServerAvailable: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
