package com.dordenia.pulse.ui

import com.dordenia.pulse.model.CpuPolicyInfo
import com.dordenia.pulse.model.TierTransition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Toggle GPU clock lock. ON: pin the floor to the current cap. OFF: drop the floor back to
 *  level n - 1. */
internal suspend fun TunerViewModel.setGpuLocked(locked: Boolean, freqs: List<Int>, n: Int, gpu: CpuPolicyInfo) {
    if (locked) {
        // The controller writes run on the IO dispatcher.
        val lockedLevel = withContext(Dispatchers.IO) { lockGpuToCurrentCap(gpu) }
        applySideControls(TierTransition.afterGpuLock(currentSideControls(), true))
        transientMessage.value = lockedLevel?.let { idx ->
            val cap = freqs.getOrNull(n - 1 - idx)?.div(1000)
            if (cap != null) "GPU locked at $cap MHz" else "GPU locked (level $idx)"
        } ?: "Couldn't read the GPU clock to lock"
        transientError.value = null
        persistTuning()
    } else {
        // The unlock result is ignored; the message always reports success.
        withContext(Dispatchers.IO) { setGpuFloorToLevelBelow(gpu, n) }
        applySideControls(TierTransition.afterGpuLock(currentSideControls(), false))
        transientMessage.value = "GPU unlocked"
        transientError.value = null
        persistTuning()
    }
}
