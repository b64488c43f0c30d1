package com.dordenia.pulse.model

/**
 * Thermal governor: from the forecast headroom and the Android thermal status
 * it subtracts a watt CUT from the sustained cap instead of clamping to a fixed
 * cap, so it is smooth. All state machinery is pure and instantiable, so it is
 * unit-testable without globals.
 */
class ThermalBudget {

    /** EWMA of the validated package draw, the basis of the limit. */
    var slowW = -1f
        private set

    /** How much of the sustained cap the governor has cut for heat, in watts. */
    var thermalCutW = 0f
        private set

    /** Ticks since the last HOT verdict; starts past the dwell. */
    private var ticksSinceHot = RELEASE_DWELL_TICKS

    enum class Heat { HOT, HOLD, COOL }

    /**
     * Advance the model one tick. [drawW] is the tick's measured package draw in
     * watts, or null when it could not be read; a missing or non-positive reading
     * resets the smoothed draw. [heat] drives the cut; [sustainedW] is the cap the
     * cut is measured against. A HOT verdict deepens the cut; COOL eases it back
     * only after the dwell; HOLD neither deepens nor eases.
     */
    fun update(drawW: Float?, heat: Heat, sustainedW: Float) {
        // A missing or non-positive reading drops the average to -1, so the next valid sample
        // restarts it from that sample instead of blending with stale draw.
        slowW = when {
            drawW == null || drawW <= 0f -> -1f
            slowW < 0f -> drawW
            else -> slowW + ALPHA * (drawW - slowW)
        }
        // The cut is capped at 25 percent of the current cap. For example, a sustained cap of 8 W
        // allows at most a 2 W cut, reached after 20 hot ticks.
        val maxCut = MAX_CUT_FRAC * sustainedW
        // Any non-HOT verdict, HOLD included, counts toward the release dwell.
        ticksSinceHot = if (heat == Heat.HOT) 0 else ticksSinceHot + 1
        thermalCutW = when {
            // Each hot tick adds 0.10 W to the cut and resets the dwell, so easing back always
            // waits a further 15 non-hot ticks.
            heat == Heat.HOT -> (thermalCutW + CUT_W_PER_TICK).coerceAtMost(maxCut)
            // Release is slower than the cut. Easing a 2 W cut back to zero takes 50 ticks after
            // the dwell ends.
            heat == Heat.COOL && ticksSinceHot >= RELEASE_DWELL_TICKS ->
                (thermalCutW - RELEASE_W_PER_TICK).coerceAtLeast(0f)
            else -> thermalCutW.coerceAtMost(maxCut)
        }
    }

    /** The thermal setpoint: the sustained cap minus the accumulated cut. */
    fun budgetW(sustainedW: Float): Float = sustainedW - thermalCutW

    /**
     * The package draw ceiling the loop holds the chip to. While the smoothed
     * draw sits under the budget the ceiling is lifted 30 percent above it;
     * otherwise it is the budget itself. -1 holds until a draw sample arrives.
     */
    fun limitW(sustainedW: Float): Float {
        // Until a valid draw has been averaged, the -1 limit stands for no ceiling.
        if (slowW < 0f) return -1f
        val budget = budgetW(sustainedW)
        // For example, a sustained cap of 8 W with a 1 W cut gives a 7 W budget. Draw below that
        // lifts the ceiling to 9.1 W.
        return if (slowW < budget) budget * BURST_FRAC else budget
    }

    /** Return to a cold, zero-cut model. */
    fun reset() {
        slowW = -1f
        thermalCutW = 0f
        ticksSinceHot = RELEASE_DWELL_TICKS
    }

    /**
     * ALPHA matches TICK_SEC / TAU_SEC, which is 2 / 45, or about 0.0444.
     */
    companion object {
        /** EWMA weight per tick on the package draw. */
        private const val ALPHA = 0.044444446f
        /** Watts shed from the budget per tick while hot. */
        const val CUT_W_PER_TICK = 0.10f
        /** Watts recovered per tick once cool past the dwell. */
        const val RELEASE_W_PER_TICK = 0.04f
        /** Consecutive non-hot ticks required before the cut begins to ease. */
        const val RELEASE_DWELL_TICKS = 15
        /** The cut may never eat more than this fraction of the sustained cap. */
        const val MAX_CUT_FRAC = 0.25f
        /** Lift applied to the budget while the smoothed draw sits below it. */
        const val BURST_FRAC = 1.30f
        /** Approximate tick period in seconds. */
        const val TICK_SEC = 2.0f
        /** Time constant of the draw EWMA in seconds. */
        const val TAU_SEC = 45.0f

        // Headroom thresholds, shared so the per-tick verdict and any caller agree.
        const val HEADROOM_HOT = 1.35f
        /**
         * Headroom between 1.20 and 1.35 is a dead zone that yields HOLD, so the verdict does not
         * flap around one threshold.
         */
        const val HEADROOM_COOL = 1.20f
        // Android thermal statuses: SEVERE 3, CRITICAL 4.
        const val STATUS_SEVERE = 3
        const val STATUS_CRITICAL = 4

        /**
         * The heat verdict from the forecast headroom and the Android thermal
         * status. A NaN headroom counts as no forecast. HOT at or above the hot
         * headroom or at/past the critical status; COOL only when both are
         * below (the dead zone between the two thresholds holds); otherwise HOLD.
         */
        fun heat(androidStatus: Int, headroom: Float?): Heat {
            // A null or NaN headroom never makes the verdict hot, and it counts as cool for the
            // headroom test.
            val forecast = headroom?.takeUnless { it.isNaN() }
            val hot = forecast != null && forecast >= HEADROOM_HOT
            val severe = androidStatus >= STATUS_CRITICAL
            if (severe || hot) return Heat.HOT
            // SEVERE status with low headroom still counts as COOL. Only CRITICAL status forces
            // HOT on its own.
            val cool = (forecast == null || forecast < HEADROOM_COOL) &&
                androidStatus <= STATUS_SEVERE
            return if (cool) Heat.COOL else Heat.HOLD
        }
    }
}
