package com.dordenia.pulse.ui

import com.dordenia.pulse.model.TunerState

/** True when at least one policy is not a GPU policy. */
fun hasNonGpuPolicy(snap: TunerState): Boolean = snap.policies.any { !it.isGpu }
