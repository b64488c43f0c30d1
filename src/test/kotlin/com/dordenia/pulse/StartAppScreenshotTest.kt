/*
 * Renders the main activity and the Quick Settings panel under Robolectric with native graphics,
 * on an 800x480 dp landscape xhdpi screen, and writes each one as a PNG. Each test resets
 * DeviceStandIn, builds its activity and waits through waitUntil until a known text is in the
 * Compose tree. Then save draws the window's decor view into a bitmap. The panel is started with
 * setupOnDisplay, and tearDown closes it through tilePanelGone after each test.
 */
package com.dordenia.pulse

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import com.dordenia.pulse.appwatch.ForegroundAppMonitorService
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start commands: Robolectric is the host, the device stand-in the device.
 * `mvn -B test -Dtest='StartAppScreenshotTest#startMainActivity'` writes target/screenshots/main.png,
 * `mvn -B test -Dtest='StartAppScreenshotTest#startQuickSettingsPanel'` target/screenshots/panel.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-xhdpi")
class StartAppScreenshotTest {
    /**
     * An empty compose rule launches no activity itself; the tests build their own activities
     * through Robolectric and query whatever Compose content those activities set.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = DeviceStandIn.reset()

    /** The panels opened here stay resumed; close them as leaving the panel does. */
    @After fun tearDown() = ForegroundAppMonitorService.tilePanelGone()

    @Test
    fun startMainActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The shot is taken only once this text is in the semantics tree, so the screen has
        // composed its content and is not caught in an earlier state.
        waitUntil { compose.onAllNodesWithText("Cluster 6 · 4320 MHz").fetchSemanticsNodes().isNotEmpty() }
        save(activity, "main.png")
    }

    @Test
    fun startQuickSettingsPanel() {
        // Started through setupOnDisplay, which gives the activity a visual context so that
        // Activity.getDisplay() does not throw.
        val activity = Robolectric.buildActivity(
            TileControlActivity::class.java, TileControlActivity.createPanelIntent(RuntimeEnvironment.getApplication()),
        ).setupOnDisplay()
        waitUntil { compose.onAllNodesWithText("Open PULSE").fetchSemanticsNodes().isNotEmpty() }
        save(activity, "panel.png")
    }

    private fun save(activity: Activity, name: String) {
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size. For a window that fills the configured
        // screen, 800 dp at xhdpi's factor of 2 gives 1600 pixels wide. A view of zero size would
        // make createBitmap throw.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The path is relative, so the file lands under the working directory of the test run;
        // mkdirs creates target/screenshots on first use.
        val png = File("target/screenshots/$name").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality value of 100 has no effect; use closes the stream even
        // if compress throws.
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath} ${shot.width}x${shot.height}")
    }
}
