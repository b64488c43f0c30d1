/*
 * Checks the face and click behaviour of PerformanceTileService, and the boot receiver, against
 * DeviceStandIn. Each test resets DeviceStandIn and builds a fresh AppContainer, whose settings
 * storage the tests write before acting and read back afterwards. The tap behaviour is stored as a
 * TileInteractionBehavior name, and the tests change it between clicks on one service. The boot
 * cases send a broadcast to the app's own package and wait until the receiver records a reason in
 * its shared preferences. Those preferences are cleared before each later broadcast, so every wait
 * sees a fresh record.
 */
package com.dordenia.pulse

import android.app.AppOpsManager
import android.content.Intent
import android.service.quicksettings.Tile
import com.dordenia.pulse.boot.BootCompletedReceiver
import com.dordenia.pulse.data.PerformanceRepository
import com.dordenia.pulse.model.FloorPlan
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.model.RgbMode
import com.dordenia.pulse.model.TileInteractionBehavior
import com.dordenia.pulse.tile.PerformanceTileService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Quick Settings tile and the boot receiver, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TileAndBootTest {
    /**
     * A getter, so each use asks Robolectric for the current test's application instead of keeping
     * one across tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var container: AppContainer
    /**
     * This is the max-frequency node of CPU policy 6, in kHz, compared as a string: for example
     * 4320000 is the full cap.
     */
    private val policy6 = "/sys/devices/system/cpu/cpufreq/policy6/scaling_max_freq"

    @Before
    fun setUp() {
        DeviceStandIn.reset()
        container = AppContainer(app)
    }

    /**
     * onStartListening is called right after creation, as the system does when the tile becomes
     * visible, so the face is filled in before any assertion.
     */
    private fun tile(): PerformanceTileService =
        Robolectric.buildService(PerformanceTileService::class.java).create().get().also { it.onStartListening() }

    /**
     * Stores the enum constant's name, so renaming a constant changes what is read back.
     */
    private fun behaviour(b: TileInteractionBehavior) = runBlocking {
        container.settingsStorage.put(container.settingsStorage.tileTapBehaviorKey, b.name)
    }

    @Test
    fun theFaceShowsTheModeInForceAndTheLink() {
        runBlocking { container.settingsStorage.put(container.settingsStorage.activeTierKey, "Balanced") }
        val service = tile()
        waitUntil { service.qsTile.subtitle == "Balanced" }
        assertEquals("PULSE", service.qsTile.label)
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
        // An empty su_denied file in the state directory makes root refuse. After the next
        // onStartListening the tile must then read Unavailable and turn inactive.
        java.io.File(DeviceStandIn.state, "su_denied").writeText("")
        service.onStartListening()
        waitUntil { service.qsTile.subtitle == "Unavailable" && service.qsTile.state == Tile.STATE_INACTIVE }
    }

    @Test
    fun aTapDoesWhatTheStoredBehaviourSays() {
        val service = tile()
        service.onClick()
        // With no stored behaviour, a tap opens the panel, so the started intent's action matches
        // the panel intent's. The nextStartedActivity read that follows removes that launch from
        // the queue, so the next peek sees only the following one.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.action == TileControlActivity.createPanelIntent(app).action }
        shadowOf(app).nextStartedActivity

        behaviour(TileInteractionBehavior.OPEN_APP)
        service.onClick()
        waitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        shadowOf(app).nextStartedActivity

        // Cycling from Custom (AutoTDP is skipped without Usage access) applies Max next.
        AndroidHost.usageAccess(AppOpsManager.MODE_DEFAULT)
        behaviour(TileInteractionBehavior.CYCLE_PROFILES)
        service.onClick()
        // The toast and the stored active tier must agree. The second tap moves on from Max to
        // Balanced, which writes Balanced's cap of 3283200 to policy 6.
        waitUntil { ShadowToast.getTextOfLatestToast() == "PULSE: Max" }
        assertEquals("Max", runBlocking { container.settingsStorage.settings.first() }.activeTierLabel)
        service.onClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "PULSE: Balanced" }
        waitUntil { DeviceStandIn.node(policy6) == "3283200" }
    }

    /** The system's broadcast, delivered to the receiver the manifest declares. */
    private fun boot(action: String) {
        // setPackage limits delivery to this app, so the broadcast reaches the receiver that the
        // manifest declares.
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        // The receiver writes a reason once it has run, and the test waits on that.
        waitUntil { app.getSharedPreferences(BootCompletedReceiver.BOOT_PREFS, 0).getString("reason", null) != null }
    }

    @Test
    fun bootReappliesTheLastValuesOnlyWhenAskedAndRestartsTheMonitors() {
        runBlocking {
            val repo = container.repository
            val saving = repo.tierProfile(PowerTier.POWER_SAVING)!!
            // Applies the Power saving tier's frequencies so that there is a last profile to
            // reapply. After the nodes are restored, policy 6 reads the full 4320000, as the
            // checks below rely on.
            repo.applyValues(repo.policies(), saving.maxFrequencies, false, saving.id, false, FloorPlan.Apply.Release)
            container.settingsStorage.put(container.settingsStorage.sleepProfileEnabledKey, true)
            container.settingsStorage.put(container.settingsStorage.rgbModeKey, RgbMode.BATTERY.name)
        }
        DeviceStandIn.restoreNodes()
        boot(Intent.ACTION_BOOT_COMPLETED)
        // Off by default: nothing is written.
        assertEquals("4320000", DeviceStandIn.node(policy6))
        // Drains every started service from the shadow queue; generateSequence stops at the first
        // null.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.containsAll(listOf(
            "com.dordenia.pulse.sleep.SleepProfileMonitorService", "com.dordenia.pulse.appwatch.ForegroundAppMonitorService",
        )))
        val prefs = app.getSharedPreferences(BootCompletedReceiver.BOOT_PREFS, 0)
        assertEquals("BOOT", prefs.getString("reason", null))
        assertTrue(prefs.getBoolean("shouldStart", false))

        // With the flag on, a package-replaced broadcast still leaves policy 6 at 4320000. Only
        // BOOT_COMPLETED reapplies Power saving's 2438400 and stores its bundled id as the last
        // applied display profile.
        runBlocking { container.settingsStorage.put(container.settingsStorage.applyLastProfileOnBootKey, true) }
        prefs.edit().clear().commit()
        boot(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertEquals("REPLACE", prefs.getString("reason", null))
        assertEquals("4320000", DeviceStandIn.node(policy6))
        prefs.edit().clear().commit()
        boot(Intent.ACTION_BOOT_COMPLETED)
        waitUntil { DeviceStandIn.node(policy6) == "2438400" }
        assertEquals(PerformanceRepository.bundledId(PowerTier.POWER_SAVING), runBlocking { container.profileStorage.lastAppliedDisplayProfileId.first() })
    }
}
