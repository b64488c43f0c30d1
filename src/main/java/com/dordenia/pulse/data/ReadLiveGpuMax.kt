/*
 * Reads the live cap of the GPU domain alone, on the IO dispatcher.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.model.CpuPolicyInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PerformanceRepository.readLiveGpuMax(gpu: CpuPolicyInfo?): Map<Int, Int> =
    withContext(Dispatchers.IO) {
        // Without a GPU domain the result is an empty map.
        if (gpu != null) detector.readCurrentMaxValues(listOf(gpu)) else emptyMap()
    }
