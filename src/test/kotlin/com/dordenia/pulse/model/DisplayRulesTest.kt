/*
 * Plain unit tests of FpsEnforcementPlan and RefreshRatePlan: which frame caps and panel rates are
 * offered, how a saved rate fits the rates on offer, and which shell command sets a rate.
 */
package com.dordenia.pulse.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Refresh-rate and FPS-target planning: what is offered and which command pins it. */
class DisplayRulesTest {

    @Test
    fun capGridHoldsEveryDivisorAtOrAboveThirty() {
        // For 120 the divisors 120/1 to 120/4 give 120, 60, 40 and 30; 24 has none at or above 30.
        assertEquals(listOf(30, 40, 60, 120), FpsEnforcementPlan.capRatesFor(120))
        assertEquals(emptyList<Int>(), FpsEnforcementPlan.capRatesFor(24))
        // The grid merges each rate's list: 90 adds 45 and 90, 120 adds 40, 60 and 120, and both
        // give 30.
        assertEquals(listOf(30, 40, 45, 60, 90, 120), FpsEnforcementPlan.capGrid(listOf(90, 120)))
    }

    @Test
    fun refreshForPrefersADivisorThenTheNextRateUp() {
        assertEquals(60, FpsEnforcementPlan.refreshFor(30, listOf(60, 90)))
        // No listed rate is a multiple of 75, so the next rate up, 90, is taken.
        assertEquals(90, FpsEnforcementPlan.refreshFor(75, listOf(60, 90)))
        // A target above every rate, or 0, gets the highest rate.
        assertEquals(120, FpsEnforcementPlan.refreshFor(200, listOf(60, 120)))
        assertEquals(120, FpsEnforcementPlan.refreshFor(0, listOf(60, 120)))
        // 40 divides 120 but not 60, so the panel goes to 120.
        assertEquals(120, FpsEnforcementPlan.capPanelFor(40, listOf(60, 120)))
    }

    @Test
    fun effectiveRatesCapDualInternalPanels() {
        // Zero is dropped and duplicates merged, leaving the rates sorted.
        assertEquals(listOf(60, 90, 120), RefreshRatePlan.effectiveRates(listOf(120, 0, 60, 90, 60), false, null))
        assertEquals(listOf(60), RefreshRatePlan.effectiveRates(listOf(60, 90, 120), true, null))
        assertEquals(listOf(60, 90), RefreshRatePlan.effectiveRates(listOf(60, 90, 120), true, 90))
        // No rate is at or under the 60 cap, so only the lowest, 90, is kept.
        assertEquals(listOf(90), RefreshRatePlan.effectiveRates(listOf(90, 120), true, 60))
    }

    @Test
    fun savedRateIsSnappedOrSplicedIntoTheDial() {
        assertEquals(60, RefreshRatePlan.snapSaved(30, listOf(60, 120)))
        // 90 is not on offer, so it snaps up to 120.
        assertEquals(120, RefreshRatePlan.snapSaved(90, listOf(60, 120)))
        assertEquals(90, RefreshRatePlan.snapSaved(90, listOf(60, 90)))
        // 90 is spliced in because it appears in the third list; 144 does not, so it is left out.
        assertEquals(listOf(60, 90, 120), RefreshRatePlan.dialogRates(listOf(60, 120), 90, listOf(60, 90, 120)))
        assertEquals(listOf(60, 120), RefreshRatePlan.dialogRates(listOf(60, 120), 144, listOf(60, 120)))
    }

    @Test
    fun rateCommandsDependOnTheDisplayKind() {
        assertEquals(
            "settings put system peak_refresh_rate 90; settings put system min_refresh_rate 90",
            RefreshRatePlan.setRateCommand(false, null, null, 90),
        )
        assertEquals(
            "cmd display set-user-preferred-display-mode 1080 1920 60 0",
            RefreshRatePlan.setRateCommand(true, 1080, 1920, 60),
        )
        // Without a width the mode command cannot be built, so null is returned.
        assertNull(RefreshRatePlan.setRateCommand(true, null, 1920, 60))
        assertNull(RefreshRatePlan.clearCommand(false))
    }
}
