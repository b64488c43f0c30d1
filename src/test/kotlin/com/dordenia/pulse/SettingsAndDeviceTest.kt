/*
 * Compose UI tests of MainActivity's Settings sections and Device page. Each test resets
 * DeviceStandIn and builds AppContainer before the activity starts. Most tests reach the Settings
 * page through openSettings, which also keeps the ActivityController, so a test can pause and
 * resume the page after granting a permission or recording data behind its back. Interactions go
 * through the UI or the activity's callbacks. Results are read back from four places: the stored
 * settings, the repository state, the node files and the command state's files, and the intents
 * the shadow Application or activity captured.
 */
package com.dordenia.pulse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import com.dordenia.pulse.data.LatestAnomalyStore
import com.dordenia.pulse.data.PerformanceRepository
import com.dordenia.pulse.data.PulseFileLogger
import com.dordenia.pulse.model.DiagEmit
import com.dordenia.pulse.model.DiagSeverity
import com.dordenia.pulse.model.OverlayPreset
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.model.PulseThemeId
import com.dordenia.pulse.model.RgbMode
import com.dordenia.pulse.model.RgbStick
import com.dordenia.pulse.sleep.SleepProfileMonitorService
import com.dordenia.pulse.ui.v2.LiveTelemetry
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings

/** The Settings page (general switches, setups, overlay and Quick Access, appearance and lights, diagnostics) and the Device page, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndDeviceTest {
    /**
     * An empty rule launches nothing; the tests start MainActivity through Robolectric.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var container: AppContainer

    @Before
    fun setUp() {
        DeviceStandIn.reset()
        container = AppContainer(app)
    }

    /**
     * Matches a node whose text is exactly a duration, such as "3h 05m" or "42m". Regex.matches
     * needs the whole string, so "76%" or "42m left" do not match.
     */
    private val timeLeft = SemanticsMatcher("time left") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d+h \\d{2}m|\\d+m").matches(it.text) } == true
    }

    /**
     * Substring matching, so labels such as "Battery 76 %" are found inside longer text, and "/ "
     * matches any title that carries a slash.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun settings() = runBlocking { container.settingsStorage.settings.first() }
    /**
     * Scrolls the node into view before clicking, for rows below the visible part of a scrolling
     * page. index picks among nodes with the same text.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /**
     * Set only by openSettings. A test that builds its own activity, as the Device page test does,
     * must not touch this field.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Opens the Settings tab and waits for one of its general switches, so callers start on a page
     * that is already shown.
     */
    private fun openSettings(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = controller.setupOnDisplay()
        waitUntil { shows("Settings") }
        click("Settings")
        waitUntil { shows("Apply the last profile at startup") }
        return activity
    }

    @Test
    fun theSleepProfileSwitchStartsAndStopsItsService() {
        openSettings()
        click("Sleep profile while the screen is off")
        // nextStartedService consumes the intent, so the stop check below is not confused by this
        // start.
        waitUntil { shadowOf(app).nextStartedService?.component?.className == SleepProfileMonitorService::class.java.name }
        // The same switch clicked again turns the profile off and stops the service.
        click("Sleep profile while the screen is off")
        waitUntil { shadowOf(app).nextStoppedService?.component?.className == SleepProfileMonitorService::class.java.name }
    }

    @Test
    fun appearanceRestylesAndDrivesTheLights() {
        val activity = openSettings()
        compose.onNodeWithText("Appearance").performClick()
        waitUntil { shows("Ronin") }
        click("Ronin")
        waitUntil { settings().themeId == PulseThemeId.RONIN }
        // Ronin marks titles with a slash.
        waitUntil { shows("/ ") }
        click("Manual")
        // Manual mode turns on the power light, writing "1,1" to its state node.
        waitUntil { settings().rgbMode == RgbMode.MANUAL && DeviceStandIn.node("/sys/class/leds/joystick_power/state") == "1,1" }
        // The stored colour is shown on both sticks before the next change.
        waitUntil { DeviceStandIn.node("/sys/class/leds/joystick_right/multi_intensity") == "63 107 255" }
        // 0xFF00FF00 is opaque green in ARGB, given at half brightness.
        activity.onRgbManualStickChanged(RgbStick.LEFT, 0xFF00FF00.toInt(), 0.5f)
        waitUntil { DeviceStandIn.node("/sys/class/leds/joystick_left/multi_intensity") == "0 255 0" }
        // Half of 255 is 127.5, and the node holds 127.
        assertEquals("127", DeviceStandIn.node("/sys/class/leds/joystick_left/brightness"))
        // A full battery lights green.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 100)
        // The capacity is set to 100 before Battery mode is chosen, so the first colour written is
        // the full-battery green.
        click("Battery")
        waitUntil { DeviceStandIn.node("/sys/class/leds/joystick_right/multi_intensity") == "0 255 0" }
        click("Off")
        // Off writes "0,0" to the power light's state node.
        waitUntil { DeviceStandIn.node("/sys/class/leds/joystick_power/state") == "0,0" }
    }

    @Test
    fun overlaySettingsAreStoredAndTheShortcutIsCapturedFromTheButtonsAndCleared() {
        openSettings()
        compose.onNodeWithText("Overlay & Quick Access").performClick()
        waitUntil { shows("Set shortcut") }
        click("Full")
        waitUntil { settings().overlayPreset == OverlayPreset.FULL }
        // The overlay needs draw-over-apps: asked for until it is granted.
        val ask = "Allow PULSE to draw over other apps"
        // Turning the overlay on without draw-over-apps permission makes the page show the
        // request.
        click("Overlay in games")
        waitUntil { shows(ask) }
        click(ask)
        // Drains started activities until the overlay-permission intent is found.
        waitUntil { generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION } }
        ShadowSettings.setCanDrawOverlays(true)
        // Granted while the page is showing, so the pause and resume lets the page check again and
        // drop the request.
        controller.pause().resume()
        waitUntil { !shows(ask) }
        click("Changes apply to the game in front")
        // Clicking the scope row turns per-game scope off.
        waitUntil { !settings().quickAccessPerGameScope }
        // Two held buttons in getevent's output form: TR first, then TL.
        File(DeviceStandIn.state, "getevent").writeText(
            "/dev/input/event3: EV_KEY       BTN_TR               DOWN\n/dev/input/event3: EV_KEY       BTN_TL               DOWN\n",
        )
        click("Set shortcut")
        // The combo is stored as "BTN_TL,BTN_TR", TL first, although the output listed TR first.
        waitUntil { settings().quickAccessCombo == "BTN_TL,BTN_TR" && shows("Shortcut: BTN_TL,BTN_TR") }
        // Nothing held: the page says so and the shortcut stays.
        click("Set shortcut")
        // The prompt to hold the buttons shows first, then the message that none were held.
        waitUntil { shows("Hold the buttons") }
        waitUntil { shows("No buttons were held") }
        // The failed capture leaves the earlier shortcut in place.
        assertEquals("BTN_TL,BTN_TR", settings().quickAccessCombo)
        click("Clear")
        // Clear removes the stored combo and the page shows "Shortcut: none".
        waitUntil { settings().quickAccessCombo == null && shows("Shortcut: none") }
    }

    @Test
    fun setupsExportImportAndDeleteAllThroughTheButtons() {
        val activity = openSettings()
        compose.onNodeWithText("Profiles").performClick()
        waitUntil { shows("Export") }
        // An empty file in the cache dir serves both as the export's target and as the import's
        // source.
        val file = File(app.cacheDir, "setups.json").apply { writeText("") }
        click("Export")
        // Peeks first, so the request is taken only once it exists.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val export = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.action)
        // Answers the create-document request with the file's URI, as a picked file would.
        shadowOf(activity).receiveResult(export.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The export holds the bundled Balanced profile's id.
        waitUntil { file.readText().contains(PerformanceRepository.bundledId(PowerTier.BALANCED)) }

        click("Delete all")
        waitUntil { shows("Delete all saved setups?") }
        compose.onAllNodesWithText("Delete all").fetchSemanticsNodes().size.let { assertTrue(it >= 2) }
        // Once the dialog is open there are at least two "Delete all" nodes, and the second one is
        // clicked.
        compose.onAllNodesWithText("Delete all")[1].performClick()
        // The repository holds no profiles after the delete.
        waitUntil { runBlocking { container.repository.state.first().profiles.isEmpty() } }

        click("Import")
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val import = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(import.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Importing the exported file brings back three profiles.
        waitUntil { runBlocking { container.repository.state.first().profiles.size } == 3 }
        // The first profile's id is recorded, so moving that profile down can be checked by its
        // new index, 1.
        val first = runBlocking { container.repository.state.first().profiles.first().id }
        waitUntil { shows("Down") }
        click("Down")
        waitUntil { runBlocking { container.repository.state.first().profiles[1].id } == first }
    }

    @Test
    fun detailedLoggingWritesASessionLogThatShareOffers() {
        // An anomaly is recorded before the activity starts, so the Diagnostics section shows it
        // when it opens.
        LatestAnomalyStore.record(app, DiagEmit(false, "cap-stomp", DiagSeverity.CORRECTNESS, "evidence"))
        openSettings()
        compose.onNodeWithText("Diagnostics & About").performClick()
        waitUntil { shows("Latest anomaly: cap-stomp") }
        // One recorded while the app was away shows on return.
        controller.pause()
        // A newer anomaly is recorded while the activity is paused.
        LatestAnomalyStore.record(app, DiagEmit(false, "fan-stall", DiagSeverity.CORRECTNESS, "evidence"))
        controller.resume()
        // The newer anomaly must show once the activity resumes.
        waitUntil { shows("Latest anomaly: fan-stall") }
        click("Detailed logging")
        val logs = PulseFileLogger.logDirIn(app.filesDir)
        // Detailed logging creates a session log whose text contains "PulseSession".
        waitUntil { logs.listFiles().orEmpty().any { it.name.startsWith("pulse-session-") && it.readText().contains("PulseSession") } }
        click("Share")
        // Share opens a chooser; the send intent it wraps is read next.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The send intent attaches exactly one file.
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
    }

    @Test
    fun devicePageShowsTheStandInAndThePadMovesThroughIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setupOnDisplay()
        // The rail's battery: the stand-in's level and its time left.
        waitUntil { shows("76%") }
        // The rail's battery text is awaited before the Device page is opened.
        waitUntil { shows("Device") }
        click("Device")
        waitUntil { shows("SM8750") && shows("Battery 76 %") && shows("CPU 62 °C") && shows("fan 0 %") }
        // Only the display label and the " Hz" unit are checked, not a refresh-rate value.
        assertTrue(shows("Display ") && shows(" Hz"))
        // Eight smoothed draw readings in, the rail shows the time left.
        // The page's polls wait on the composition's clock.
        waitUntil(25_000) {
            // Each poll moves the composition's clock on by one poll interval, so the page's
            // polling runs while the test waits.
            compose.mainClock.advanceTimeBy(LiveTelemetry.POLL_MS)
            compose.onAllNodes(timeLeft).fetchSemanticsNodes().isNotEmpty()
        }
        // Button Y opens the full report, which shows "Model".
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y))
        waitUntil { shows("Full report") && shows("Model") }
        // R1 moves to another part of the report, where "Codename" is no longer shown.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1))
        waitUntil { !shows("Codename") }
        click("Ports and radios")
        // The ports and radios list shows "USB-C data".
        waitUntil { shows("USB-C data") }
        // Live readings follow the device.
        DeviceStandIn.writeNode("/sys/class/thermal/thermal_zone0/temp", "71000")
        // The node holds 71000 and the page shows 71 °C; the clock is advanced on each poll so the
        // page reads the node again.
        waitUntil { compose.mainClock.advanceTimeBy(LiveTelemetry.POLL_MS); shows("CPU 71 °C") }
    }
}
