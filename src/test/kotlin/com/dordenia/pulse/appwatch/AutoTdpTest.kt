/*
 * Exercises AutoTDP end to end through the monitor service, and directly on AutoTuneController,
 * with frame and power figures read from DeviceStandIn's state files. setUp grants usage access,
 * installs com.game.a, lists its SurfaceView in sf_layers and writes sf_frames with no late
 * frames. The service test waits on node values because the monitor changes them in the
 * background. The controller tests call tick with chosen times and then read caps, note and parked
 * cores. Knee memory is keyed by package, bias, target and SoC, and the next start with the same
 * key reads it back.
 */
package com.dordenia.pulse.appwatch

import android.app.AppOpsManager
import android.os.PowerManager
import com.dordenia.pulse.AndroidHost
import com.dordenia.pulse.AppContainer
import com.dordenia.pulse.DeviceStandIn
import com.dordenia.pulse.data.AutoTuneController
import com.dordenia.pulse.model.AutoTdpBias
import com.dordenia.pulse.model.KneeMemory
import com.dordenia.pulse.model.SessionOutcome
import com.dordenia.pulse.overlay.OverlayStats
import com.dordenia.pulse.waitUntil
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

/** AutoTDP for the game in front, on frames and power the stand-in reports. */
@RunWith(RobolectricTestRunner::class)
class AutoTdpTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var container: AppContainer
    /**
     * Kept so that tearDown destroys a service only when a test created one.
     */
    private var service: ServiceController<ForegroundAppMonitorService>? = null
    private val policy6 = "/sys/devices/system/cpu/cpufreq/policy6/scaling_max_freq"
    private val ddrVoter = "/sys/devices/system/cpu/bus_dcvs/DDR/soc:qcom,memlat:ddr:prime/max_freq"
    /**
     * The shared session is com.game.a with a 60 fps target and the Efficient bias; one test
     * copies it with a target of 30.
     */
    private val session = AutoTuneController.Session("com.game.a", 60, AutoTdpBias.EFFICIENT)

    @Before
    fun setUp() {
        DeviceStandIn.reset()
        container = AppContainer(app)
        AndroidHost.usageAccess(AppOpsManager.MODE_ALLOWED)
        AndroidHost.installGame("com.game.a", "Game A")
        File(DeviceStandIn.state, "sf_layers").writeText("SurfaceView[com.game.a/com.game.a.Main]#1\n")
        frames(late = 0)
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    /**
     * sf_frames holds one line: the frame rate, then the late count that the tests vary. The 30
     * fps test writes "30 0".
     */
    private fun frames(late: Int) = File(DeviceStandIn.state, "sf_frames").writeText("60 $late\n")

    /**
     * Throws if the node holds anything other than an integer, unlike primeWhen.
     */
    private fun prime() = DeviceStandIn.node(policy6).toInt()

    /** Policy 6's cap once it meets [cond]; a read while the shell rewrites the node is skipped. */
    private fun primeWhen(cond: (Int) -> Boolean): Int {
        var seen = 0
        // toIntOrNull skips a value that is only partly written. seen keeps the value that passed
        // cond, and that value is what the caller gets.
        waitUntil { DeviceStandIn.node(policy6).toIntOrNull()?.takeIf(cond)?.also { seen = it } != null }
        return seen
    }

    @Test
    fun theGameInFrontIsTrimmedWhileItHoldsItsTargetRaisedOnLateFramesAndReleasedWhenItLeaves() {
        ShadowSettings.setCanDrawOverlays(true)
        runBlocking {
            val s = container.settingsStorage
            s.put(s.autoTdpDefaultKey, true)
            s.put(s.overlayEnabledKey, true)
        }
        val monitor = Robolectric.buildService(ForegroundAppMonitorService::class.java).create().also { service = it }.get()
        AndroidHost.bringToFront("com.game.a")
        // Two waits: first a trim below the full 4320000, then a further trim below that, so the
        // cap keeps falling while the frames hold the target.
        val first = primeWhen { it < 4320000 }
        primeWhen { it < first }
        // The DDR voter is trimmed below 4761000 as well, and it must be back at 4761000 once the
        // game leaves.
        waitUntil { DeviceStandIn.node(ddrVoter).toIntOrNull()?.let { it < 4761000 } == true }
        // osdStats is a field of the service read by reflection, so renaming it makes this lookup
        // throw.
        val readout = { ReflectionHelpers.getField<MutableStateFlow<OverlayStats>>(monitor, "osdStats").value.autoTdp }
        waitUntil { readout() != null }
        assertEquals(60, readout()!!.targetFps)
        assertEquals("Efficient", readout()!!.biasLabel)
        assertTrue(readout()!!.cpuClusters.first().capPercent < 100)

        // An always-true condition just takes the current cap, the level that the late frames must
        // then raise.
        val trimmed = primeWhen { true }
        frames(late = 10)
        primeWhen { it > trimmed }

        AndroidHost.bringToFront("com.android.launcher")
        primeWhen { it == 4320000 }
        waitUntil { DeviceStandIn.node(ddrVoter) == "4761000" }
        val soc = container.repository.socModel()
        // The key is built from package, bias, target and the repository's SoC, the same values as
        // the session the monitor ran.
        val knee = { runBlocking { container.settingsStorage.kneeMemory(KneeMemory.key("com.game.a", AutoTdpBias.EFFICIENT, 60, soc)) } }
        waitUntil { knee() != null }
        assertTrue(knee()!!.floorsById().isNotEmpty())
    }

    @Test
    fun heatAndTheBiasPowerCeilingTrimEvenWhenFramesFallShort() {
        frames(late = 10)
        val auto = AutoTuneController(app, container.repository, container.settingsStorage)
        runBlocking { auto.start(session, aggressivePark = false) }
        // 3 A at 3.95 V is over the 8 W an Efficient bias aims under.
        DeviceStandIn.writeNode("/sys/class/power_supply/battery/current_now", "3000000")
        auto.tick(0)
        // One tick over the ceiling trims every cap to 90, and the note suggests a 40 fps target
        // instead.
        assertTrue(auto.caps.values.all { it == 90 })
        assertEquals("CAPPED AT 8 W \u00b7 TRY 40 FPS", auto.note)

        DeviceStandIn.writeNode("/sys/class/power_supply/battery/current_now", "1350000")
        // 1.35 A at 3.95 V is about 5.3 W, under the 8 W ceiling. A critical thermal status alone
        // still trims every cap to 80 on the tick 2000 ms later.
        shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL)
        auto.tick(2000)
        assertTrue(auto.caps.values.all { it == 80 })
        assertEquals("COOLING \u00b7 DEVICE OVERHEATING", auto.note)
        runBlocking { auto.stop() }
    }

    @Test
    fun aRunLongerThanTheSampleCapStaysWithinAHundredPercentAtTarget() {
        val run = SessionOutcome.Accumulator("com.game.a", AutoTdpBias.EFFICIENT, 60)
        // Runs MAX_SAMPLES + 100 identical on-target ticks; past the sample cap the share at
        // target must still come out at exactly 100.
        repeat(SessionOutcome.MAX_SAMPLES + 100) {
            run.tick(60f, 0, 10f, 50, 50, "HOLD", mapOf(6 to 4_320_000), false, false, false)
        }
        assertEquals(100, run.build()!!.atTargetPct)
    }

    @Test
    fun aGamePacedToItsTargetIsNotLateForTheFasterPanel() {
        // 30 fps frames on a 60 Hz panel: each misses a refresh slot, but keeps the target's pace.
        File(DeviceStandIn.state, "sf_frames").writeText("30 0\n")
        val auto = AutoTuneController(app, container.repository, container.settingsStorage)
        runBlocking { auto.start(session.copy(targetFps = 30), aggressivePark = false) }
        auto.tick(0)
        // Lateness is measured against the 30 fps target, so it is 0, and the first tick trims to
        // 90 as any on-target tick does.
        assertEquals(0, auto.lastStep!!.late)
        assertTrue(auto.caps.values.all { it == 90 })
        runBlocking { auto.stop() }
    }

    @Test
    fun primeCoresParkAtTheFloorAndTheKneeAndBaselineCarryToTheNextSession() {
        val auto = AutoTuneController(app, container.repository, container.settingsStorage)
        runBlocking { auto.start(session, aggressivePark = true) }
        var now = 0L
        // Advances the clock by TICK_MS after each tick, so the controller sees evenly spaced
        // samples starting at 0.
        fun tick() = auto.tick(now).also { now += AutoTuneController.TICK_MS }
        // Twelve on-target ticks bring every cap down to the floor of 30 and park cores 6 and 7,
        // which shows as cpu6/online reading 0.
        repeat(12) { tick() }
        assertTrue(auto.caps.values.all { it == 30 })
        assertEquals(listOf(6, 7), auto.parkedCores)
        assertEquals("0", DeviceStandIn.node("/sys/devices/system/cpu/cpu6/online"))

        // A shortfall at the floor brings the cores back and marks the knee one step up.
        frames(late = 10)
        Thread.sleep(300)
        tick()
        assertEquals(emptyList<Int>(), auto.parkedCores)
        assertEquals("1", DeviceStandIn.node("/sys/devices/system/cpu/cpu6/online"))
        assertTrue(auto.caps.values.all { it == 40 })
        frames(late = 0)
        Thread.sleep(300)
        // A hundred on-target ticks after the shortfall leave the caps at 40: the knee keeps the
        // floor one step above 30.
        repeat(100) { tick() }
        assertTrue(auto.caps.values.all { it == 40 })
        runBlocking { auto.stop() }
        // stop puts policy 6 back at its full cap.
        assertEquals("4320000", DeviceStandIn.node(policy6))

        val next = AutoTuneController(app, container.repository, container.settingsStorage)
        runBlocking { next.start(session, aggressivePark = true) }
        // The next session's baseline counts the one stored session. It starts at the remembered
        // 40, with policy 6 already below full.
        assertEquals(1, next.baseline.sessions)
        assertTrue(next.caps.values.all { it == 40 })
        assertTrue(prime() < 4320000)
        runBlocking { next.stop() }
    }
}
