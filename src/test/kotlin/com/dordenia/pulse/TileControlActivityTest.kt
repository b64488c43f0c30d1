/*
 * Drives TileControlActivity, the Quick Settings panel, through Compose clicks and reads back what
 * the AppContainer settings storage then holds. Each test starts from DeviceStandIn.reset and a
 * fresh container. The panel opens from the panel intent with setupOnDisplay and stays resumed, so
 * tearDown calls tilePanelGone. Usage access, set in the shadow AppOpsManager, gates AutoTDP:
 * without it a click is refused with a toast and a MainActivity launch, and with it each pick is
 * stored. A launch with the tile-preferences action hands off to MainActivity and finishes.
 */
package com.dordenia.pulse

import android.app.AppOpsManager
import android.content.Intent
import android.os.Process
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dordenia.pulse.model.AutoTdpBias
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.dordenia.pulse.appwatch.ForegroundAppMonitorService
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Quick Settings panel shows and sets the global AutoTDP mode, FPS target and bias. */
@RunWith(RobolectricTestRunner::class)
class TileControlActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var container: AppContainer

    @Before
    fun setUp() {
        DeviceStandIn.reset()
        container = AppContainer(app)
    }

    /** The panels opened here stay resumed; close them as leaving the panel does. */
    @After fun tearDown() = ForegroundAppMonitorService.tilePanelGone()

    /** Usage access as the system records it: MODE_DEFAULT until the user grants it. */
    private fun usageAccess(mode: Int) {
        // Keyed by this process's uid and the package name, since AppOpsManager records
        // usage-stats access per app.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
    }

    private fun openPanel() = Robolectric.buildActivity(TileControlActivity::class.java, TileControlActivity.createPanelIntent(app)).setupOnDisplay()

    /**
     * True when at least one node has exactly this text. Fetching nodes instead of asserting lets
     * waitUntil poll without throwing.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun showsTheStoredModeTargetAndBias() = runBlocking {
        val s = container.settingsStorage
        s.put(s.autoTdpDefaultKey, true)
        s.put(s.autoTdpBiasKey, AutoTdpBias.PERFORMANCE.name)
        // These values are written before the panel opens, so it must show them when it first
        // composes: target 30 and bias Performance.
        s.put(s.autoTdpFpsTargetKey, 30)
        openPanel()
        waitUntil { shows("Target") && shows("30") && shows("Performance") }
    }

    @Test
    fun autoTdpWithoutUsageAccessIsRefusedAndOpensTheApp() {
        usageAccess(AppOpsManager.MODE_DEFAULT)
        openPanel()
        waitUntil { shows("AutoTDP") }
        compose.onNodeWithText("AutoTDP").performClick()
        // Waits for any toast first; the text is then matched only by its prefix.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("AutoTDP needs Usage access"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // The refused pick leaves the stored AutoTDP default off.
        assertFalse(runBlocking { container.settingsStorage.settings.first().autoTdpDefaultEnabled })
    }

    @Test
    fun withUsageAccessEachPickIsStoredAndNoted() {
        usageAccess(AppOpsManager.MODE_ALLOWED)
        openPanel()
        waitUntil { shows("Max") }
        compose.onNodeWithText("Max").performClick()
        waitUntil { shows("Max is on") }
        val settings = runBlocking { container.settingsStorage.settings.first() }
        assertEquals("Max", settings.activeTierLabel)
        // Max puts policy 6 at its full 4320000 cap.
        assertEquals("4320000", DeviceStandIn.node("/sys/devices/system/cpu/cpufreq/policy6/scaling_max_freq"))

        compose.onNodeWithText("AutoTDP").performClick()
        waitUntil { shows("AutoTDP 60 fps is on") }
        assertTrue(runBlocking { container.settingsStorage.settings.first().autoTdpDefaultEnabled })
        // Tapping 30 changes the target from the 60 fps noted when AutoTDP turned on.
        compose.onNodeWithText("30").performClick()
        waitUntil { shows("Target 30 fps") }
        // The bias picker follows the tier tiles, which have their own Balanced.
        compose.onAllNodesWithText("Balanced")[1].performClick()
        waitUntil { shows("Bias Balanced") }
        val after = runBlocking { container.settingsStorage.settings.first() }
        assertEquals(30, after.autoTdpFpsTarget)
        assertEquals(AutoTdpBias.BALANCED, after.autoTdpBias)
    }

    @Test
    fun thePreferencesActionOpensTheAppInstead() {
        // The tile preferences action is what the system sends when a tile is long-pressed. The
        // panel must forward to MainActivity and finish instead of showing itself.
        val panel = Robolectric.buildActivity(
            TileControlActivity::class.java, Intent("android.service.quicksettings.action.QS_TILE_PREFERENCES"),
        ).setupOnDisplay()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(panel.isFinishing)
    }
}
