package com.dordenia.pulse.model

/** Filters a revert snapshot's clocks against the hardware cap and the clocks
 *  Pulse intended to apply, so a low reading can't imprint a ceiling below
 *  what Pulse set. */
object SnapshotCaps {

    /** Result of sanitizing: the values to keep, plus every capture-floor raise
     *  (`domain to (capturedMHz, enforcedMHz)`). */
    data class Result(
        val values: Map<Int, Int>,
        val raised: Map<Int, Pair<Int, Int>>,
    )

    /** The intended clocks: those last applied (falling back to the hardware
     *  maxima when nothing was applied yet) and the tier caps, if any. */
    fun captureIntents(
        lastApplied: Map<Int, Int>,
        cpuMax: Map<Int, Int>,
        tierCaps: Map<Int, Int>?,
    ): List<Map<Int, Int>> =
        listOfNotNull(lastApplied.ifEmpty { cpuMax }, tierCaps)

    /** The tier the ambient state pins: AutoTDP runs MAX clocks, otherwise the
     *  tier matching the label; Custom yields none. */
    fun ambientTier(autoTdpDefault: Boolean, activeTierLabel: String?): PowerTier? = when {
        autoTdpDefault -> PowerTier.MAX
        else ->
            PowerTier.entries.find { it.label == activeTierLabel }?.takeIf { it != PowerTier.CUSTOM }
    }

    /**
     * A domain missing from cpuMax or from every intent passes through unchanged and is never
     * recorded as raised.
     */
    fun sanitize(
        captured: Map<Int, Int>,
        cpuMax: Map<Int, Int>,
        intents: List<Map<Int, Int>>,
    ): Result {
        val raised = mutableMapOf<Int, Pair<Int, Int>>()
        val values = captured.mapValues { (domain, captured) ->
            val hardwareCap = cpuMax[domain] ?: return@mapValues captured
            // The highest intent wins, so a tier cap can't pull the floor below the last applied
            // clock.
            val floor = intents.mapNotNull { it[domain] }.maxOrNull() ?: return@mapValues captured
            // If the intent is 2400 and the hardware cap is 2200, a captured 1800 becomes 2200 and
            // is recorded as (1800, 2200).
            val enforced = floor.coerceAtMost(hardwareCap)
            if (captured < enforced) { raised[domain] = captured to enforced; enforced } else captured
        }
        return Result(values, raised)
    }
}
