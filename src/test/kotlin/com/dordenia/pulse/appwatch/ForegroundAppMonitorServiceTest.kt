/*
 * Checks ForegroundAppMonitorService as games come to the front. It covers the per-app tier, the
 * game-mode FPS cap, the peak refresh rate, the return to earlier clocks, the self-check's anomaly
 * record and the deadman watchdog. setUp stores Game A on Power saving with a 30 fps target and
 * Game B on Balanced, and turns on per-app configs and switch toasts. PulseRootHealth and
 * PulseStoreHealth are process-wide, so tearDown resets both after destroying the service. Effects
 * are observed through policy 6, the settings files, the command log and the watchdog files under
 * /data/local/tmp.
 */
package com.dordenia.pulse.appwatch

import android.app.AppOpsManager
import com.dordenia.pulse.AndroidHost
import com.dordenia.pulse.AppContainer
import com.dordenia.pulse.DeviceStandIn
import com.dordenia.pulse.data.LatestAnomalyStore
import com.dordenia.pulse.data.PulseRootHealth
import com.dordenia.pulse.data.PulseStoreHealth
import com.dordenia.pulse.model.PerAppConfig
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.waitUntil
import java.io.File
import kotlinx.coroutines.flow.first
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import kotlinx.coroutines.Job

/** The monitor follows the game in front with its setup, FPS cap and refresh rate, and gives the device back, also through its watchdog. */
@RunWith(RobolectricTestRunner::class)
class ForegroundAppMonitorServiceTest {
    private lateinit var container: AppContainer
    private var service: ServiceController<ForegroundAppMonitorService>? = null
    private val policy6 = "/sys/devices/system/cpu/cpufreq/policy6/scaling_max_freq"

    @Before
    fun setUp() {
        DeviceStandIn.reset()
        container = AppContainer(RuntimeEnvironment.getApplication())
        AndroidHost.usageAccess(AppOpsManager.MODE_ALLOWED)
        AndroidHost.installGame("com.game.a", "Game A")
        AndroidHost.installGame("com.game.b", "Game B")
        runBlocking {
            val s = container.perAppConfigStorage
            s.setEnabled(true)
            s.setSwitchNotices(true)
            s.upsert(PerAppConfig("com.game.a", binding = PerAppConfig.tierBinding(PowerTier.POWER_SAVING), fpsTarget = 30))
            s.upsert(PerAppConfig("com.game.b", binding = PerAppConfig.tierBinding(PowerTier.BALANCED)))
        }
        // consecutiveFailures is shared across tests, so each test begins at zero.
        PulseRootHealth.consecutiveFailures = 0
    }

    @After
    fun tearDown() {
        service?.destroy()
        PulseRootHealth.consecutiveFailures = 0
        PulseStoreHealth.corrupted = false
    }

    /**
     * Only create runs, and the controller is kept so that tearDown can destroy it.
     */
    private fun start() = Robolectric.buildService(ForegroundAppMonitorService::class.java).create().also { service = it }.get()

    @Test
    fun eachGameGetsItsSetupAndHomeRestoresTheOneBefore() {
        start()
        AndroidHost.bringToFront("com.game.a")
        // Power saving's cap on policy 6 is 2438400.
        waitUntil { DeviceStandIn.node(policy6) == "2438400" }
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("PULSE · Game A: Power saving") == true }
        // The 30 fps target is a game-mode cap on a 120 Hz panel, both undone when the game leaves.
        assertTrue("game set --mode 4 --fps 30 com.game.a" in DeviceStandIn.cmdLog())
        val peak = File(DeviceStandIn.state, "settings/system/peak_refresh_rate")
        waitUntil { peak.exists() && peak.readText().trim() == "120" }

        AndroidHost.bringToFront("com.game.b")
        waitUntil { DeviceStandIn.node(policy6) == "3283200" }
        // Switching to Game B undoes Game A's cap with game mode 1 and removes the peak refresh
        // setting, while Balanced sets 3283200.
        assertTrue("game set --mode 1 com.game.a" in DeviceStandIn.cmdLog())
        assertTrue(!peak.exists())

        AndroidHost.bringToFront("com.android.launcher")
        waitUntil { DeviceStandIn.node(policy6) == "4320000" }
        // Home restores 4320000 and announces the return in a toast.
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("PULSE · Back to") == true }
    }

    @Test
    fun aLowLiveCapIsNotTakenAsTheClocksToPutBack() {
        // Something else left policy 6 low and PULSE applied nothing: home gets the full clocks.
        DeviceStandIn.writeNode(policy6, "1689600")
        start()
        AndroidHost.bringToFront("com.game.b")
        waitUntil { DeviceStandIn.node(policy6) == "3283200" }
        AndroidHost.bringToFront("com.android.launcher")
        waitUntil { DeviceStandIn.node(policy6) == "4320000" }
    }

    @Test
    fun savedTargetsAndRatesThePanelDoesNotOfferAreMovedOntoItsGrid() {
        // Game B is stored with a 50 fps target and 144 Hz, values the panel does not offer. On
        // start the service rewrites them to values from effectivePanelRates and fpsTargetsFor.
        runBlocking { container.perAppConfigStorage.upsert(PerAppConfig("com.game.b", fpsTarget = 50, refreshRateHz = 144)) }
        start()
        val config = { runBlocking { container.perAppConfigStorage.configs.first() }.single { it.packageName == "com.game.b" } }
        // Waits until both values have changed. single fails if Game B has no config or more than
        // one.
        waitUntil { config().refreshRateHz != 144 && config().fpsTarget != 50 }
        val rates = container.refreshRateController.effectivePanelRates()
        assertTrue(config().refreshRateHz in rates)
        assertTrue(config().fpsTarget in PerAppConfig.fpsTargetsFor(container.repository.socModel(), rates))
    }

    @Test
    fun theSelfCheckKeepsABrokenStoreAsTheLatestAnomalyUntilItMends() {
        val app = RuntimeEnvironment.getApplication()
        // Set before start so that the first self-check already sees it; the record must clear
        // once corrupted is false again.
        PulseStoreHealth.corrupted = true
        start()
        AndroidHost.bringToFront("com.game.a")
        waitUntil { LatestAnomalyStore.read(app)?.startsWith("store-corrupt (correctness)") == true }
        PulseStoreHealth.corrupted = false
        waitUntil { LatestAnomalyStore.read(app) == null }
    }

    @Test
    fun theWatchdogHandsTheDeviceBackWhenTheHeartbeatStops() {
        val monitor = start()
        AndroidHost.bringToFront("com.game.a")
        // The pid file shows that the watchdog was started for the game.
        waitUntil { File("/data/local/tmp/.pulse_deadman.pid").exists() }
        // Counts the uncap commands so far; the watchdog firing must add exactly one.
        val capsBefore = DeviceStandIn.cmdLog().count { it == "game set --mode 1 com.game.a" }
        // The app freezes: its loop, and with it the heartbeat, stops.
        ReflectionHelpers.getField<Job>(monitor, "loop").cancel()
        // 45 s, well over the default 10 s, to give the heartbeat time to go stale.
        waitUntil(45_000) { File("/data/local/tmp/.pulse_deadman_fired").exists() }
        assertTrue(File("/data/local/tmp/.pulse_deadman_fired").readText().contains("heartbeat-stale"))
        assertEquals(capsBefore + 1, DeviceStandIn.cmdLog().count { it == "game set --mode 1 com.game.a" })
    }

    @Test
    fun afterTheWatchdogFiresWhileTheAppLivesTheGameIsCappedAndWatchedAgain() {
        start()
        AndroidHost.bringToFront("com.game.a")
        val pid = File("/data/local/tmp/.pulse_deadman.pid")
        waitUntil { pid.exists() }
        val cap = "game set --mode 4 --fps 30 com.game.a"
        // Root stops answering, so the heartbeat stops while the app goes on.
        val denied = File(DeviceStandIn.state, "su_denied").apply { writeText("") }
        waitUntil(45_000) { File("/data/local/tmp/.pulse_deadman_fired").exists() }
        denied.delete()
        // Once root answers again, the game's cap is sent a second time, a new pid file appears
        // and the fired marker is removed.
        waitUntil { DeviceStandIn.cmdLog().count { it == cap } == 2 && pid.exists() }
        assertTrue(!File("/data/local/tmp/.pulse_deadman_fired").exists())
    }
}
