/*
 * Compose UI tests of MainActivity, plus one pure placement check. Each test resets DeviceStandIn,
 * builds AppContainer over the fresh stores, starts the activity through Robolectric, and finds
 * what it draws through the compose rule. Outcomes are checked in three places: the text on
 * screen, the stored settings or per-app configs, and the node files. Intents the app starts are
 * read from the shadow Application, where taking one consumes it. That is why some tests drain or
 * consume intents before they assert.
 */
package com.dordenia.pulse

import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.dordenia.pulse.model.PulseThemeId
import com.dordenia.pulse.ui.TunerViewModel
import com.dordenia.pulse.ui.theme.crimsonTallPlacement
import com.dordenia.pulse.ui.theme.crimsonWidePlacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app opens on Tune, shows the clusters, and its master switch, tiers, Games page and themes reach the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule launches nothing; each test starts MainActivity itself, and the rule finds
     * that activity's composition.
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
     * Exact text match, and it returns a boolean instead of asserting, so waitUntil can poll it
     * until the text appears.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun settings() = runBlocking { container.settingsStorage.settings.first() }
    /**
     * Each call builds and shows a new activity.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setupOnDisplay()

    @Test
    fun opensOnTuneWithTheClustersAndTheirValues() {
        start()
        // The cluster and GPU figures are the maximums read from the reset nodes.
        waitUntil { shows("Cluster 0 · 3532 MHz") && shows("Cluster 6 · 4320 MHz") && shows("GPU · 1200 MHz") }
        waitUntil { shows("LINKED") }
    }

    @Test
    fun masterSwitchIsStoredAndTurningItOnCapturesTheLights() {
        start()
        waitUntil { shows("PULSE") }
        // On by default: the battery exemption is asked once.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
        // Consumes the battery-exemption request, so the final assertNull sees only activities
        // started later.
        shadowOf(app).nextStartedActivity
        waitUntil { settings().batteryOptPromptShown }
        compose.onNodeWithText("PULSE").performClick()
        // The first click turns the master switch off, because it starts on.
        waitUntil { !settings().pulseEnabled }
        compose.onNodeWithText("PULSE").performClick()
        // Turning the switch back on also writes "1,1" to the power light's state node.
        waitUntil { settings().pulseEnabled && DeviceStandIn.node("/sys/class/leds/joystick_power/state") == "1,1" }
        // Null means turning the switch on again did not ask for the exemption a second time.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pickingATierChangesTheDeviceAndShowsItApplied() {
        start()
        waitUntil { shows("Cluster 6 · 4320 MHz") }
        // The first of the nodes labelled "Balanced" is clicked, since the label can appear more
        // than once.
        compose.onAllNodesWithText("Balanced")[0].performClick()
        // The applied message is awaited before the nodes are read. 80 % of 4320000 kHz is
        // 3456000, and 3283200 is the highest step not above it.
        waitUntil { shows("Balanced applied") }
        // 80 % of 4320 MHz, on the step at or below it.
        assertEquals("3283200", DeviceStandIn.node("/sys/devices/system/cpu/cpufreq/policy6/scaling_max_freq"))
        // 80 % of 1200 MHz is 960 MHz: the GPU step at or below it is 900 MHz, level 3.
        assertEquals("3", DeviceStandIn.node("/sys/class/kgsl/kgsl-3d0/max_pwrlevel"))
        assertEquals("Balanced", settings().activeTierLabel)
    }

    @Test
    fun gamesPageListsTheInstalledGamesAndBindsASetup() {
        // The game is installed, and usage access left at MODE_DEFAULT, before the activity
        // starts, so the Games page lists the game and later asks for access.
        AndroidHost.installGame("com.game.a", "Game A")
        AndroidHost.usageAccess(android.app.AppOpsManager.MODE_DEFAULT)
        // The controller is kept so the activity can be paused and resumed after access is
        // granted.
        val controller = Robolectric.buildActivity(MainActivity::class.java).also { it.setupOnDisplay() }
        waitUntil { shows("Games") }
        compose.onAllNodesWithText("Games")[0].performClick()
        waitUntil { shows("Game A") }
        compose.onNodeWithText("Game A").performClick()
        waitUntil { shows("Power saving") }
        compose.onNodeWithText("Power saving").performClick()
        waitUntil {
            // singleOrNull is null when there are no configs or several, so this passes only with
            // exactly one config bound to power saving.
            runBlocking { container.perAppConfigStorage.configs.first() }.singleOrNull()?.binding ==
                com.dordenia.pulse.model.PerAppConfig.tierBinding(com.dordenia.pulse.model.PowerTier.POWER_SAVING)
        }
        waitUntil { shows("Per-game profiles") }
        compose.onNodeWithText("Per-game profiles").performClick()
        waitUntil { runBlocking { container.perAppConfigStorage.enabled.first() } }
        // Without usage access the page asks for it, until it is granted.
        val ask = "Allow usage access, so PULSE sees the game in front"
        waitUntil { shows(ask) }
        compose.onNodeWithText(ask).performClick()
        // Drains started activities until the sequence hits null, stopping at the usage-access
        // settings intent; the activities taken before it are consumed.
        waitUntil { generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == Settings.ACTION_USAGE_ACCESS_SETTINGS } }
        AndroidHost.usageAccess(android.app.AppOpsManager.MODE_ALLOWED)
        // The grant is made while the page is showing; the pause and resume is what the test
        // relies on for the page to check usage access again.
        controller.pause().resume()
        waitUntil { !shows(ask) }
        // With a game set up and Usage access, the monitor starts.
        waitUntil { shadowOf(app).nextStartedService?.component?.className == "com.dordenia.pulse.appwatch.ForegroundAppMonitorService" }
    }

    @Test
    fun aNewThemeRestylesTheApp() {
        val activity = start()
        waitUntil { shows("Tune") }
        // The same ViewModel instance the activity holds, so its theme change restyles the running
        // page.
        val vm = ViewModelProvider(activity)[TunerViewModel::class.java]
        vm.setThemeId(PulseThemeId.CYBERPUNK)
        // Cyberpunk sets titles in capitals.
        waitUntil { shows("TUNE") }
        // The theme set through the ViewModel is also stored.
        assertEquals(PulseThemeId.CYBERPUNK, settings().themeId)
    }

    @Test
    fun theCrimsonArtIsPlacedWhenItsCoverScaleRoundsJustShortOfTheCanvas() {
        // 1134 px of art scaled by 1600 / 1134 draws 1599.9999 px wide in float arithmetic.
        assertEquals(0f, crimsonWidePlacement(1600f, 100f, 1134f, 1134f, null, 0f)[0])
        // The same case with the first two arguments swapped, so 1600 is the second side and the
        // second entry of the result is checked.
        assertEquals(0f, crimsonTallPlacement(100f, 1600f, 1134f, 1134f)[1])
    }
}
