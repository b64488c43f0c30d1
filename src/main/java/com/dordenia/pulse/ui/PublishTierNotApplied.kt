package com.dordenia.pulse.ui

import kotlinx.coroutines.delay

/**
 * Publishes the "preset not applied" verdict. A raised warning is published after a short
 * delay; a clear is published immediately.
 */
internal suspend fun TunerViewModel.publishTierNotApplied(stale: Boolean) {
    // Only a raised warning waits 2.5 s; a clear is published at once.
    if (stale) delay(TIER_TRUTH_SETTLE_MS)
    _tierNotApplied.value = stale
}
