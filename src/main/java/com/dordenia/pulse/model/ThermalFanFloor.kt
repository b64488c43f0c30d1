package com.dordenia.pulse.model

/**
 * The fan floor under high thermal status. This is a hard floor: a hotter
 * SoC means a faster fan.
 *
 * Thermal status 3 (SEVERE) pins the floor to 45%, 4 (CRITICAL) pins it to
 * 100%. Below those there is no floor.
 */
object ThermalFanFloor {

    /** Android thermal status: moderate. */
    const val STATUS_MODERATE = 2

    /** Android thermal status: severe. */
    const val STATUS_SEVERE = 3

    /** Android thermal status: critical. */
    const val STATUS_CRITICAL = 4

    /** Severe floor percent. */
    const val SEVERE_FLOOR_PERCENT = 45

    /** The floor percent for a given thermal status. */
    fun floorFor(status: Int): Int = when {
        // Critical is tested first, because a critical status also satisfies the severe test.
        status >= STATUS_CRITICAL -> 100
        status >= STATUS_SEVERE -> SEVERE_FLOOR_PERCENT
        else -> 0
    }

    /** Lift targetPercent to the floor; never lower it, never exceed 100. */
    fun apply(targetPercent: Int, status: Int): Int {
        val floor = floorFor(status)
        // The result is capped at 100 even when no floor applies.
        return targetPercent.coerceAtLeast(floor).coerceAtMost(100)
    }
}
