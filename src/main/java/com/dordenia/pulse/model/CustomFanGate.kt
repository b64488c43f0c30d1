package com.dordenia.pulse.model

/**
 * Switch-on gate for the curve-driven fan loop, with hysteresis so the loop
 * does not flip on and off around the engage threshold.
 */
object CustomFanGate {
    /** Cooling-need margin (percent above the low-temp floor) needed to switch ON
        from idle; once on, any need above the floor keeps it latched. */
    const val ENGAGE_MARGIN_PERCENT = 3

    /** Temperature at or above which the loop is always on. */
    const val ENGAGE_TEMP_C = 50

    /** Ticks of genuine idle before the loop switches OFF again. */
    const val RELEASE_TICKS = 5

    fun next(prev: CustomFanState, tempC: Int, targetPercent: Int, floorPercent: Int, engageTempC: Int = ENGAGE_TEMP_C): CustomFanState {
        // Idle needs more than the floor plus 3 percent to engage, but only more than the floor to
        // stay on: with floor 30, a target of 32 keeps a running loop on yet never starts an idle
        // one.
        val coolingWanted = if (prev.active) targetPercent > floorPercent
                            else targetPercent > floorPercent + ENGAGE_MARGIN_PERCENT
        val idle = tempC < engageTempC && !coolingWanted
        // Any non-idle tick resets the counter, so release needs RELEASE_TICKS consecutive idle
        // ticks.
        if (!idle) return CustomFanState(active = true, idleTicks = 0)
        val idleTicks = prev.idleTicks + 1
        // The counter keeps climbing while inactive; only a non-idle tick resets it.
        return CustomFanState(active = prev.active && idleTicks < RELEASE_TICKS, idleTicks = idleTicks)
    }
}
