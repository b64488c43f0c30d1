/*
 * Drives ForegroundAppMonitorService under Robolectric against DeviceStandIn and checks what it
 * shows and writes once a game comes to the front. Each test starts the service through start(),
 * which keeps its controller so tearDown can destroy it. Each test then polls with waitUntil for
 * the service's asynchronous work instead of asserting at once. The stats window is read three
 * ways: its Compose text through the empty rule, its flags and position through monitor.windows,
 * and its private osdStats flow by reflection. Quick Access is reached both from the input combo
 * and by calling applyQuickAccessAction or dispatch directly.
 */
package com.dordenia.pulse.appwatch

import android.app.AppOpsManager
import android.content.Intent
import android.view.WindowManager
import com.dordenia.pulse.AndroidHost
import com.dordenia.pulse.AppContainer
import com.dordenia.pulse.DeviceStandIn
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.dordenia.pulse.model.OverlayPreset
import com.dordenia.pulse.model.PerAppConfig
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.model.TilePlan
import com.dordenia.pulse.overlay.OverlayStats
import com.dordenia.pulse.overlay.QuickAccessAction
import com.dordenia.pulse.overlay.QuickAccessController
import com.dordenia.pulse.waitUntil
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

/** The stats overlay over the game, and Quick Access from the combo and its rows. */
@RunWith(RobolectricTestRunner::class)
class QuickAccessAndOverlayTest {
    /**
     * No activity is launched; the text the tests look for comes from the windows the service puts
     * up.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var container: AppContainer
    /**
     * Nullable so tearDown does nothing for a test that never called start().
     */
    private var service: ServiceController<ForegroundAppMonitorService>? = null
    /**
     * The policy6 max-frequency node, read in the combo test to see which tier is in force.
     */
    private val policy6 = "/sys/devices/system/cpu/cpufreq/policy6/scaling_max_freq"

    @Before
    fun setUp() {
        DeviceStandIn.reset()
        container = AppContainer(RuntimeEnvironment.getApplication())
        // Grants usage access and the overlay permission and installs game A, so the service can
        // see the game in front and draw over it.
        AndroidHost.usageAccess(AppOpsManager.MODE_ALLOWED)
        AndroidHost.installGame("com.game.a", "Game A")
        ShadowSettings.setCanDrawOverlays(true)
        // Per-app configs are on and game A is bound to the power-saving tier, which the first
        // test reads back as the "Power saving" label and the combo test as policy6's value before
        // retuning.
        runBlocking {
            container.perAppConfigStorage.setEnabled(true)
            container.perAppConfigStorage.upsert(PerAppConfig("com.game.a", binding = PerAppConfig.tierBinding(PowerTier.POWER_SAVING)))
            val s = container.settingsStorage
            s.put(s.overlayEnabledKey, true)
            s.put(s.quickAccessEnabledKey, true)
        }
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    /**
     * Counts matching nodes instead of asserting one exists, so a missing text gives false rather
     * than an error and can be polled; substring matching lets "LAYOUT" match "LAYOUT · COMPACT".
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun settings() = runBlocking { container.settingsStorage.settings.first() }

    /**
     * Builds and creates the service, records its controller in service for tearDown and the lock
     * intent, and returns the service itself.
     */
    private fun start() = Robolectric.buildService(ForegroundAppMonitorService::class.java).create().also { service = it }.get()

    /**
     * Reads the private osdStats field by name, so renaming that field breaks these tests.
     */
    private fun stats(monitor: ForegroundAppMonitorService) =
        ReflectionHelpers.getField<MutableStateFlow<OverlayStats>>(monitor, "osdStats").value

    @Test
    fun theOverlayShowsTheGamesFrameRateAndUnlocksFromTheNotification() {
        File(DeviceStandIn.state, "sf_layers").writeText("com.game.a/com.game.a.Main#0\nSurfaceView[com.game.a/com.game.a.Main]#1\n")
        // After a header line, each of 60 lines has a middle timestamp 16,666,666 ns after the
        // last, from 1,016,666,666 to 1,999,999,960; 60 frames that far apart give the 60 fps
        // checked below within 0.5.
        File(DeviceStandIn.state, "sf_latency").writeText(
            "16666666\n" + (1..60).joinToString("") { "0 ${1_000_000_000L + it * 16_666_666L} 0\n" },
        )
        val monitor = start()
        AndroidHost.bringToFront("com.game.a")
        // Waits for both the window and an fps value, so the asserts below never read a null.
        waitUntil { monitor.windows.isShown("osd") && stats(monitor).fps != null }
        assertEquals(60f, stats(monitor).fps!!.fps!!, 0.5f)
        assertEquals("Power saving", stats(monitor).profileLabel)
        // A lambda so each call reads the window's flags as they are at that moment.
        val flags = { monitor.windows.view("osd")!!.layoutParams.let { it as WindowManager.LayoutParams }.flags }
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, flags() and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        // Sends the lock toggle through onStartCommand, as the notification action would.
        service!!.withIntent(Intent().setAction(ForegroundAppMonitorService.ACTION_TOGGLE_LOCK)).startCommand(0, 1)
        // The infix and binds tighter than ==, so this checks that the not-touchable bit has been
        // cleared.
        waitUntil { monitor.windows.isShown("osd") && flags() and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0 }

        // Unlocked, LAYOUT moves to the next preset and a drag stores where the window was left.
        waitUntil { shows("LAYOUT · COMPACT") }
        compose.onNodeWithText("LAYOUT", substring = true).performClick()
        waitUntil { settings().overlayPreset == OverlayPreset.DETAILED && shows("LAYOUT · DETAILED") }
        val x = settings().overlayPosX
        // Drags from the LAYOUT text 150 px right and 60 px down over 400 ms, so the stored x must
        // grow.
        compose.onNodeWithText("LAYOUT", substring = true).performTouchInput { swipe(center, center + Offset(150f, 60f), 400) }
        // The stored x must grow and also match the window's actual x, so the drag is both saved
        // and applied.
        waitUntil { settings().overlayPosX > x && monitor.windows.position("osd")!!.first == settings().overlayPosX }

        // The overlay row of Quick Access turns it off.
        runBlocking { monitor.applyQuickAccessAction(QuickAccessAction.ToggleOverlay) }
        waitUntil { !monitor.windows.isShown("osd") }
    }

    @Test
    fun theSwitchNoticeStaysClearOfTheStatsWindow() {
        // Game B is bound to another tier and switch notices are on, so moving from A to B raises
        // a notice.
        AndroidHost.installGame("com.game.b", "Game B")
        runBlocking {
            container.perAppConfigStorage.setSwitchNotices(true)
            container.perAppConfigStorage.upsert(PerAppConfig("com.game.b", binding = PerAppConfig.tierBinding(PowerTier.BALANCED)))
        }
        val monitor = start()
        AndroidHost.bringToFront("com.game.a")
        waitUntil { monitor.windows.view("osd")?.height?.let { it > 0 } == true }
        // Builds the window's on-screen rectangle from its position and measured size, or null
        // while it is absent or not yet laid out.
        val rect = { key: String ->
            monitor.windows.view(key)?.takeIf { it.height > 0 }?.let { view ->
                val (x, y) = monitor.windows.position(key)!!
                android.graphics.Rect(x, y, x + view.width, y + view.height)
            }
        }
        // Game A's notice has gone before Game B comes to the front.
        waitUntil { rect("banner") == null }
        AndroidHost.bringToFront("com.game.b")
        // The notice for Game B lands below the stats window (the screen is too narrow beside it).
        waitUntil {
            val banner = rect("banner")
            val osd = rect("osd")
            // Rect.intersects is true for any shared area, so this holds only once both windows
            // are measured and apart.
            banner != null && osd != null && !android.graphics.Rect.intersects(osd, banner)
        }
    }

    @Test
    fun theComboOpensQuickAccessAndItsModeRowRetunesTheGameInFront() {
        runBlocking { container.settingsStorage.persistQuickAccessCombo("BTN_TL,BTN_TR") }
        val monitor = start()
        AndroidHost.bringToFront("com.game.a")
        // Game A's power-saving binding is in force once policy6 reads 2438400; only then is the
        // mode changed.
        waitUntil { DeviceStandIn.node(policy6) == "2438400" }
        val report = File("/data/local/tmp/.pulse_qa_rep")
        // The combo lines are written only after this file exists and starts with "alive".
        waitUntil { report.exists() && report.readText().startsWith("alive") }
        File(DeviceStandIn.state, "getevent").writeText(
            "/dev/input/event3: EV_KEY       BTN_TL               DOWN\n/dev/input/event3: EV_KEY       BTN_TR               DOWN\n",
        )
        waitUntil { monitor.quickAccess.open && monitor.windows.isShown(QuickAccessController.SHEET) }

        monitor.quickAccess.dispatch(QuickAccessAction.SetMode(TilePlan.Mode.of(PowerTier.BALANCED)))
        // policy6 moving to 3283200 shows the balanced tier was applied to the game in front.
        waitUntil { DeviceStandIn.node(policy6) == "3283200" }
        // The change lands in game A's own config, since the per-game scope is left on in this
        // test.
        val own = runBlocking { container.perAppConfigStorage.configs.first() }.single { it.packageName == "com.game.a" }
        assertEquals(PerAppConfig.tierBinding(PowerTier.BALANCED), own.binding)
    }

    @Test
    fun withoutTheGameScopeQuickAccessChangesTheGlobalSettingsAndNothingWithoutAGame() {
        // With the per-game scope off, Quick Access rows write the global settings.
        runBlocking { container.settingsStorage.put(container.settingsStorage.quickAccessPerGameScopeKey, false) }
        val monitor = start()
        AndroidHost.bringToFront("com.game.a")
        waitUntil { monitor.foregroundPackage == "com.game.a" }
        runBlocking { monitor.applyQuickAccessAction(QuickAccessAction.SetFpsTarget(40)) }
        assertEquals(40, runBlocking { container.settingsStorage.settings.first() }.autoTdpFpsTarget)
        // Game A's own fpsTarget stays null: the global change left its config alone.
        assertNull(runBlocking { container.perAppConfigStorage.configs.first() }.single { it.packageName == "com.game.a" }.fpsTarget)

        // Scoped to the game but with none in front, a per-game row changes nothing.
        runBlocking { container.settingsStorage.put(container.settingsStorage.quickAccessPerGameScopeKey, true) }
        AndroidHost.bringToFront("com.android.launcher")
        // The launcher is not installed as a game, so the service reports no foreground game.
        waitUntil { monitor.foregroundPackage == null }
        runBlocking { monitor.applyQuickAccessAction(QuickAccessAction.SetFpsTarget(30)) }
        // Still 40: scoped to the game with none in front, the 30 goes nowhere.
        assertEquals(40, runBlocking { container.settingsStorage.settings.first() }.autoTdpFpsTarget)
        // No config is created either; game A's stays the only one.
        assertEquals(listOf("com.game.a"), runBlocking { container.perAppConfigStorage.configs.first() }.map { it.packageName })
    }
}
