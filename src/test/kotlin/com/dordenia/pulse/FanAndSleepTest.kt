/*
 * Drives MainActivity's fan callbacks, ForegroundAppMonitorService and SleepProfileMonitorService,
 * then checks two things: the settings the app stores through AppContainer's settingsStorage, and
 * the fan and CPU node files that DeviceStandIn resets before each test. setUp must call
 * DeviceStandIn.reset() before AppContainer is built, so the container opens fresh DataStore
 * instances over pristine nodes. Anything a test starts that would outlive it (a service or the
 * speed-feeding thread) adds a stop action to cleanups, which tearDown runs in order. Results
 * appear asynchronously, so each check polls with waitUntil rather than asserting once.
 */
package com.dordenia.pulse

import android.content.Intent
import android.os.PowerManager
import androidx.lifecycle.ViewModelProvider
import com.dordenia.pulse.appwatch.ForegroundAppMonitorService
import com.dordenia.pulse.data.PerformanceRepository
import com.dordenia.pulse.model.FanCurve
import com.dordenia.pulse.model.FanCurveEditing
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.sleep.SleepProfileMonitorService
import com.dordenia.pulse.ui.TunerViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The fan modes, the custom curve and calibration, and the sleep profile, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class FanAndSleepTest {
    /**
     * A getter, so every use reads the Application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built in setUp after the reset, never at construction, because reset drops the DataStore
     * instances the container would otherwise reuse from an earlier test.
     */
    private lateinit var container: AppContainer
    /**
     * Base of the fan's node directory; the tests read and write its duty, state and speed
     * children.
     */
    private val fan = "/sys/class/gpio5_pwm2"
    private val policy6 = "/sys/devices/system/cpu/cpufreq/policy6/scaling_max_freq"
    private val cleanups = mutableListOf<() -> Unit>()

    @Before
    fun setUp() {
        DeviceStandIn.reset()
        container = AppContainer(app)
    }

    @After
    fun tearDown() = cleanups.forEach { it() }

    /**
     * Blocks for the first emitted value of the settings flow, so each call is a fresh snapshot
     * that waitUntil can poll.
     */
    private fun settings() = runBlocking { container.settingsStorage.settings.first() }

    @Test
    fun eachFanModeReachesTheDeviceAndIsManaged() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setupOnDisplay()
        // Each mode must land both in the system setting fan_mode and in the stored
        // managedFanMode. The order matters: 4 is the last mode taken, and the refused change
        // below must leave it in place.
        for (mode in listOf(1, 5, 4)) {
            activity.onFanModeSelected(mode)
            waitUntil { DeviceStandIn.setting("system", "fan_mode") == "$mode" && settings().managedFanMode == mode }
        }
        // A mode the device did not take is not kept, and the page says so.
        File(DeviceStandIn.state, "su_denied").writeText("")
        // With su_denied present in the command state, this request is the one the device does not
        // take.
        activity.onFanModeSelected(5)
        // ViewModelProvider returns the same TunerViewModel instance the activity uses, so its
        // state carries the page's message.
        waitUntil { ViewModelProvider(activity)[TunerViewModel::class.java].state.value.message == "The fan mode could not be set" }
        // Still 4, the last mode the device accepted, not the refused 5.
        assertEquals(4, settings().managedFanMode)
    }

    @Test
    fun theCustomCurveIsStoredAndTheAgentPinsItsDuty() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setupOnDisplay()
        val curve = FanCurve(FanCurveEditing.addPoint(FanCurve.DEFAULT.points, 62, 50))
        activity.onFanCurveChanged(curve)
        activity.onFanSmartToggled(false)
        activity.onFanTargetTempChanged(70)
        // All three values must be stored before mode 6 is chosen and the monitor is created, so
        // the monitor starts with the custom curve and the manual target.
        waitUntil { settings().fanCurve == curve && !settings().fanSmartMode && settings().fanTargetTempCelsius == 70 }
        activity.onFanModeSelected(6)
        // Only create() is called, so the service runs with no start intent.
        val monitor = Robolectric.buildService(ForegroundAppMonitorService::class.java).create()
        cleanups += { monitor.destroy() }
        // 62 °C on the stand-in: the curve's own point, 50 %, of a 50000 period.
        waitUntil(15_000) { DeviceStandIn.node("$fan/duty") == "25000" && File("/data/local/tmp/.pulse_fan_rep").readText().startsWith("alive") }

        // With the sleep profile on, the loop and its agent rest while the screen is off, so the fan stays off.
        runBlocking { container.settingsStorage.put(container.settingsStorage.sleepProfileEnabledKey, true) }
        // Created after the sleep-profile key is stored as true, so the service starts with the
        // profile enabled.
        val sleep = Robolectric.buildService(SleepProfileMonitorService::class.java).create()
        cleanups += { sleep.destroy() }
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // Marked non-interactive before the screen-off broadcast, so a service that checks
        // PowerManager agrees with the broadcast.
        power.setIsInteractive(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitUntil { DeviceStandIn.node("$fan/state") == "0" && DeviceStandIn.node("$fan/duty") == "0" }
        // A single wait would pass on a momentary zero; this check three seconds later shows
        // nothing raised the duty again while the screen stayed off.
        Thread.sleep(3_000)
        assertEquals("0", DeviceStandIn.node("$fan/duty"))
        power.setIsInteractive(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // The longer timeout gives the loop and its agent time to resume and bring the duty back
        // to 25000.
        waitUntil(15_000) { DeviceStandIn.node("$fan/state") == "1" && DeviceStandIn.node("$fan/duty") == "25000" }
    }

    @Test
    fun autoCalibrationLiftsTheCurveToTheStallDuty() {
        // The stand-in fan spins from 30 % duty.
        val spinning = Thread {
            // Checks the interrupt flag between readings. An interrupt during the sleep below is
            // handled there.
            while (!Thread.currentThread().isInterrupted) {
                // A read that fails or does not parse counts as duty 0.
                val duty = runCatching { DeviceStandIn.node("$fan/duty").toInt() }.getOrDefault(0)
                // The fan stalls below 15000, which is 30 % of the 50000 period. At or above it,
                // speed is duty / 10: for example 25000 gives 2500 and 14999 gives 0.
                DeviceStandIn.writeNode("$fan/speed", if (duty >= 15_000) "${duty / 10}" else "0")
                // Thread.sleep throws when interrupted and clears the flag, so this failure must
                // end the thread itself.
                runCatching { Thread.sleep(50) }.onFailure { return@Thread }
            }
        }.apply { start() }
        cleanups += { spinning.interrupt() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setupOnDisplay()
        activity.onAutocalibrateFan()
        // Calibration is done once the first curve point has been lifted to 30 %, the stall duty
        // the thread above sets.
        waitUntil(20_000) { settings().fanCurve.points.first().percent == 30 }
        // Only the first point may change; every later point must still match the default curve.
        assertEquals(FanCurve.DEFAULT.points.drop(1), settings().fanCurve.points.drop(1))
    }

    @Test
    fun screenOffAppliesTheSleepProfileAndScreenOnRestores() {
        runBlocking {
            val s = container.settingsStorage
            s.put(s.sleepProfileEnabledKey, true)
            // Power saving's bundled profile is the one the screen-off broadcast should apply.
            s.persistSleepProfileId(PerformanceRepository.bundledId(PowerTier.POWER_SAVING))
        }
        val sleep = Robolectric.buildService(SleepProfileMonitorService::class.java).create()
        cleanups += { sleep.destroy() }
        // Only the broadcast is sent here; the shadowed PowerManager's interactive state is left
        // as it is.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Under power saving, policy 6 is capped at 2438400 and the fan is switched off.
        waitUntil { DeviceStandIn.node(policy6) == "2438400" && DeviceStandIn.node("$fan/state") == "0" }
        assertEquals("0", DeviceStandIn.node("$fan/duty"))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // On screen-on, policy 6 returns to 4320000, the 4320 MHz cluster maximum, and the fan
        // state returns to 1.
        waitUntil { DeviceStandIn.node(policy6) == "4320000" && DeviceStandIn.node("$fan/state") == "1" }
    }
}
