/*
 * Plain unit tests of the fan rules. FanArbiter picks one action from the AutoTDP flag, the bound
 * and managed modes and the live mode. ThermalFanFloor raises a fan percentage by thermal status,
 * CustomFanGate switches the custom loop on and off across ticks, and SnapshotFanRestore picks the
 * mode to write back from a snapshot.
 */
package com.dordenia.pulse.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The fan rules the monitor and the fan loop rest on: arbitration, thermal floor, gate, restore. */
class FanRulesTest {

    /**
     * Wraps FanArbiter.decide with release mode 1 and a live mode of 1 by default, so each case
     * states only what differs; the live mode is passed as a lambda.
     */
    private fun decide(
        autoTdp: Boolean = false,
        bound: Int? = null,
        managed: Int? = null,
        custom: Boolean = true,
        latched: Boolean = false,
        live: Int? = 1,
    ) = FanArbiter.decide(autoTdp, bound, managed, custom, latched, releaseMode = 1) { live }

    @Test
    fun arbiterWritesOnlyOnMismatchAndPrefersTheBoundMode() {
        // Outside AutoTDP the bound 3 wins over the managed 2, and is written because the live
        // mode is 1.
        assertEquals(FanAction.SetVendorMode(3), decide(bound = 3, managed = 2, live = 1))
        assertEquals(FanAction.None, decide(bound = 3, live = 3))
        // An unreadable live mode leads to no write.
        assertEquals(FanAction.None, decide(bound = 3, live = null))
    }

    @Test
    fun arbiterCustomModeRunsTheLoopOrFallsBackToVendorFour() {
        // Mode 6 runs the custom loop when custom is allowed, else vendor mode 4 is set; under
        // AutoTDP a managed 6 gives the loop or nothing.
        assertEquals(FanAction.RunCustomLoop, decide(bound = 6))
        assertEquals(FanAction.SetVendorMode(4), decide(bound = 6, custom = false, live = 1))
        assertEquals(FanAction.RunCustomLoop, decide(autoTdp = true, managed = 6))
        assertEquals(FanAction.None, decide(autoTdp = true, managed = 6, custom = false))
    }

    @Test
    fun arbiterReleasesOnceUnlessLatchedAndSupervisionIgnoresTheBinding() {
        // With nothing bound, a live mode other than the release mode 1 is released; at 1, or when
        // latched, nothing happens.
        assertEquals(FanAction.ReleaseToVendor(1), decide(live = 4))
        assertEquals(FanAction.None, decide(live = 1))
        assertEquals(FanAction.None, decide(latched = true, live = 4))
        // Under AutoTDP the bound mode is not applied and no release happens.
        assertEquals(FanAction.None, decide(autoTdp = true, bound = 3, managed = null, live = 4))
        // Under AutoTDP only the managed mode counts.
        assertEquals(FanAction.SetVendorMode(2), decide(autoTdp = true, bound = 3, managed = 2, live = 4))
    }

    @Test
    fun thermalFloorOnlyLiftsAndCapsAtHundred() {
        assertEquals(20, ThermalFanFloor.apply(20, ThermalFanFloor.STATUS_MODERATE))
        // Severe lifts 20 to 45 but leaves 60 alone, critical goes to 100, and a value over 100 is
        // capped.
        assertEquals(45, ThermalFanFloor.apply(20, ThermalFanFloor.STATUS_SEVERE))
        assertEquals(60, ThermalFanFloor.apply(60, ThermalFanFloor.STATUS_SEVERE))
        assertEquals(100, ThermalFanFloor.apply(20, ThermalFanFloor.STATUS_CRITICAL))
        assertEquals(100, ThermalFanFloor.apply(140, 0))
    }

    @Test
    fun customGateEngagesWithMarginAndReleasesAfterIdleTicks() {
        val idle = CustomFanState(active = false, idleTicks = 0)
        // 32 % over a 30 % floor is inside the margin: an idle loop stays off…
        assertFalse(CustomFanGate.next(idle, tempC = 40, targetPercent = 32, floorPercent = 30).active)
        // …but a running loop stays on, and heat alone switches it on.
        assertTrue(CustomFanGate.next(CustomFanState(true, 0), 40, 32, 30).active)
        assertTrue(CustomFanGate.next(idle, 55, 0, 30).active)
        var s = CustomFanState(active = true, idleTicks = 0)
        // RELEASE_TICKS - 1 low ticks keep the loop on; the next one turns it off.
        repeat(CustomFanGate.RELEASE_TICKS - 1) { s = CustomFanGate.next(s, 40, 10, 30) }
        assertTrue(s.active)
        s = CustomFanGate.next(s, 40, 10, 30)
        assertFalse(s.active)
    }

    @Test
    fun snapshotRestoreSkipsManagedAndMapsPassthroughToRelease() {
        assertEquals(null, SnapshotFanRestore.modeToWrite(null, null, 1))
        // A managed mode in the second argument means nothing is written; passthrough maps to the
        // release mode 1.
        assertEquals(null, SnapshotFanRestore.modeToWrite(3, 2, 1))
        assertEquals(1, SnapshotFanRestore.modeToWrite(SnapshotFanRestore.MANUAL_PASSTHROUGH, null, 1))
        assertEquals(3, SnapshotFanRestore.modeToWrite(3, null, 1))
    }
}
