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
        // With no lock applied the switch stays off and nothing is stored.
        if (lockedLevel != null) applySideControls(TierTransition.afterGpuLock(currentSideControls(), true))
        transientMessage.value = lockedLevel?.let { idx ->
            val cap = freqs.getOrNull(n - 1 - idx)?.div(1000)
            if (cap != null) "GPU locked at $cap MHz" else "GPU locked (level $idx)"
        } ?: "Couldn't read the GPU clock to lock"
        transientError.value = null
        if (lockedLevel != null) persistTuning()
    } else {
        // A floor that stays pinned keeps the lock on, and the message says so.
        val unlocked = withContext(Dispatchers.IO) { setGpuFloorToLevelBelow(gpu, n) }
        if (unlocked) applySideControls(TierTransition.afterGpuLock(currentSideControls(), false))
        transientMessage.value = if (unlocked) "GPU unlocked" else "Couldn't release the GPU lock"
        transientError.value = null
        if (unlocked) persistTuning()
    }
}
