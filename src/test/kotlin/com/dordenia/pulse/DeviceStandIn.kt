package com.dordenia.pulse

import android.os.Build
import java.io.File
import java.util.Properties
import android.view.Display
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.ReflectionHelpers

/**
 * The harness side of the device stand-in (stubs/device): restores its nodes and command state,
 * gives Robolectric's Build the stand-in's identity, and gives each test fresh app stores.
 */
object DeviceStandIn {
    private val home = File("stubs/device")
    val props = Properties().apply { File(home, "device.properties").reader().use { load(it) } }
    private val device = File(System.getenv("PULSE_DEVICE") ?: error("tests run through stubs/device/launcher/bin/java"))
    val state = File(device, "state")

    /** Call first in each test: pristine nodes, empty command state, the stand-in's Build, fresh stores. */
    fun reset() {
        // Nodes come first. restoreNodes stops the agents before rewriting, so none of them
        // rewrites a node after it is restored.
        restoreNodes()
        // Deleted and then copied from the template, so no command state or log from an earlier
        // test is left.
        state.deleteRecursively()
        File(home, "state").copyRecursively(state)
        ShadowBuild.setManufacturer(props.getProperty("manufacturer"))
        ShadowBuild.setBrand(props.getProperty("brand"))
        ShadowBuild.setModel(props.getProperty("model"))
        ShadowBuild.setDevice(props.getProperty("device"))
        // Build's SOC fields are set by reflection.
        ReflectionHelpers.setStaticField(Build::class.java, "SOC_MANUFACTURER", props.getProperty("soc_manufacturer"))
        ReflectionHelpers.setStaticField(Build::class.java, "SOC_MODEL", props.getProperty("soc_model"))
        panelModes()
        // The app's process is the test JVM (the stand-in's pidof says so too).
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        freshStores()
    }

    /** The nodes as the device boots with them, with no root watchdog or agent left running. */
    fun restoreNodes() {
        check(File("/sys/.pulse-standin").exists()) { "/sys is not the device stand-in" }
        // Each bracketed pattern matches the script's name but not its own text. waitFor makes
        // sure the agents are gone before the nodes are copied back.
        listOf("[d]eadman_watchdog.sh", "[f]an_agent.sh", "[q]a_combo_agent.sh").forEach { ProcessBuilder("pkill", "-f", it).start().waitFor() }
        restore(File(home, "root/sys"), File("/sys"))
        restore(File(home, "root/data/local/tmp"), File("/data/local/tmp"))
    }

    /** The main panel's refresh modes, as the device's display reports them. */
    private fun panelModes() {
        val w = props.getProperty("panel_width").toInt()
        val h = props.getProperty("panel_height").toInt()
        // Mode ids count from 1 in listed order. For example, "60,120" gives mode 1 at 60 Hz and
        // mode 2 at 120 Hz.
        val modes = props.getProperty("panel_rates").split(',').mapIndexed { i, hz ->
            ReflectionHelpers.callStaticMethod<Display.Mode>(
                ShadowDisplayManager::class.java, "displayModeOf",
                ClassParameter.from(Int::class.javaPrimitiveType, i + 1),
                ClassParameter.from(Int::class.javaPrimitiveType, w),
                ClassParameter.from(Int::class.javaPrimitiveType, h),
                ClassParameter.from(Float::class.javaPrimitiveType, hz.toFloat()),
            )
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, *modes.toTypedArray())
    }

    private fun restore(from: File, to: File) {
        // Clears the target first, so files missing from the template do not survive. listFiles
        // returns null for a missing directory, and then nothing is deleted.
        to.listFiles()?.forEach { it.deleteRecursively() }
        from.copyRecursively(to, overwrite = true)
    }

    /**
     * The DataStore delegates keep one instance per process; each Robolectric test has its own
     * files dir, so dropping the instances gives the test stores of its own.
     */
    fun freshStores() {
        listOf(
            "com.dordenia.pulse.data.SettingsStorageKt" to "settingsDataStore\$delegate",
            "com.dordenia.pulse.data.ProfileStorageKt" to "profileDataStore\$delegate",
            "com.dordenia.pulse.data.PerAppConfigStorageKt" to "perAppDataStore\$delegate",
        ).forEach { (owner, field) ->
            val delegate = ReflectionHelpers.getStaticField<Any>(Class.forName(owner), field)
            // With INSTANCE null, the next access builds a store in the current test's files dir.
            ReflectionHelpers.setField(delegate, "INSTANCE", null)
        }
    }

    /**
     * trim drops the trailing newline that writeNode adds.
     */
    fun node(path: String): String = File(path).readText().trim()

    /** Replaces a node's value in one step, as a kernel attribute changes. */
    fun writeNode(path: String, value: String) {
        // Written beside the node and renamed over it, so a reader sees either the old value or
        // the new one, never half of one. check fails if the rename does not happen.
        val tmp = File("$path.tmp").apply { writeText("$value\n") }
        check(tmp.renameTo(File(path)))
    }

    /** What `settings get NAMESPACE KEY` answers. */
    fun setting(namespace: String, key: String): String? =
        File(state, "settings/$namespace/$key").takeIf { it.exists() }?.readText()?.trim()

    /**
     * Empty list when no command has been logged yet.
     */
    fun cmdLog(): List<String> = File(state, "cmd.log").takeIf { it.exists() }?.readLines().orEmpty()
}
