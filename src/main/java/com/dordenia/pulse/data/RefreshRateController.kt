package com.dordenia.pulse.data

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import com.dordenia.pulse.model.DeviceProfiles
import com.dordenia.pulse.model.RefreshRatePlan
import com.dordenia.pulse.root.RootSupport
import kotlin.math.roundToInt

/**
 * Refresh-rate control through root `settings` commands. On a dual-internal device only the
 * main panel (display 0) is driven, via the commands built by [RefreshRatePlan]; on a
 * single-panel device the panel-wide `peak_refresh_rate`/`min_refresh_rate` settings are used.
 */
class RefreshRateController(context: Context? = null) {

    private val displayManager =
        context?.applicationContext?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager

    // Dual-internal when the device profile says so, or when DisplayManager reports at least two
    // displays and one of them is named "Screen-2".
    private val dualInternalDisplay: Boolean by lazy {
        // The profile match on Build.MODEL is checked first, so DisplayManager (null without a
        // Context) is consulted only when the model isn't listed.
        DeviceProfiles.hasDualInternalDisplays(Build.MODEL) ||
            displayManager?.displays?.let { ds ->
                ds.size >= 2 && ds.any { d -> d.name == SECOND_PANEL_NAME }
            } == true
    }

    private fun mainMode(): Display.Mode? =
        runCatching { displayManager?.getDisplay(Display.DEFAULT_DISPLAY)?.mode }.getOrNull()

    /** Panel-native refresh modes (in Hz) of the main display, read live from the platform.
     *  Cached once nonempty. */
    @Volatile private var cachedPanelRates: List<Int>? = null
    fun panelRatesLive(): List<Int> {
        cachedPanelRates?.let { return it }
        // The whole read is wrapped in runCatching, so a platform exception gives an empty list
        // instead of propagating; an empty result is never cached, so the next call retries.
        val rates = runCatching {
            // Modes are rounded to whole Hz and deduplicated, so 59.94 and 60.0 both become a
            // single 60, and the list is sorted ascending.
            displayManager?.getDisplay(Display.DEFAULT_DISPLAY)?.supportedModes
                ?.map { it.refreshRate.roundToInt() }?.filter { it > 0 }?.distinct()?.sorted()
        }.getOrDefault(null).orEmpty()
        // Only a nonempty list is cached, so an early call made before the display is ready
        // doesn't pin an empty answer.
        if (rates.isNotEmpty()) cachedPanelRates = rates
        return rates
    }

    /** Highest of the saved `peak_refresh_rate` (only when [allowRootRead]) and the main panel's
     *  current refresh rate; null when neither is readable. */
    fun readTileCeilingHz(allowRootRead: Boolean = true): Int? {
        val tile = if (allowRootRead) {
            RootSupport.runRootCommand("settings get system peak_refresh_rate")
                ?.trim()?.toFloatOrNull()?.roundToInt()?.takeIf { it > 0 }
        } else {
            null
        }
        val live = mainMode()?.refreshRate?.roundToInt()?.takeIf { it > 0 }
        // Takes the larger of the two; e.g. a saved 120 with a live 60 gives 120. Either side
        // being zero, negative or unparsable drops it, and null comes back only when both drop.
        return listOfNotNull(tile, live).maxOrNull()
    }

    /** Panel-native rate list, adjusted by [RefreshRatePlan.effectiveRates]; the tile ceiling is
     *  only read on dual-internal devices. */
    fun effectivePanelRates(allowRootRead: Boolean = true): List<Int> =
        RefreshRatePlan.effectiveRates(
            panelRatesLive(),
            dualInternalDisplay,
            if (dualInternalDisplay) readTileCeilingHz(allowRootRead) else null,
        )

    fun isDualInternal(): Boolean = dualInternalDisplay

    /**
     * True when `peak_refresh_rate` reads back as "null" from `settings system`. Always false on
     * dual-internal devices.
     */
    fun peakSettingUnset(): Boolean {
        // On dual-internal devices the panel-wide key isn't the control in use, so its state is
        // reported as set.
        if (dualInternalDisplay) return false
        val v = RootSupport.runRootCommand("settings get system peak_refresh_rate")
            ?.trim() ?: return false
        // `settings get` prints the literal text "null" for an absent key. A failed root read
        // returns false, so it isn't mistaken for an unset key.
        return v == "null"
    }

    /** Restore the captured `peak_refresh_rate` value. 0 means the key was absent, so the
     *  refresh settings are deleted. Dual-internal is a no-op. */
    fun restoreCaptured(hz: Int) {
        if (dualInternalDisplay) return
        // A captured 0 is the sentinel for "key was absent", so both keys are deleted rather than
        // writing 0 Hz.
        if (hz == 0) {
            RootSupport.runRootCommand(
                "settings delete system peak_refresh_rate; settings delete system min_refresh_rate")
            PulseLog.i("PulseRefresh", "restore — refresh setting was never set; PULSE's write deleted")
            return
        }
        // The saved value is snapped to a rate the panel offers; the raw value is used when
        // snapping yields null, for instance when no panel rates could be read.
        val target = RefreshRatePlan.snapSaved(hz, panelRatesLive()) ?: hz
        setRate(target)
    }

    /**
     * Set the refresh rate. Dual-internal: preferred-mode selection on the main panel only,
     * keyed by its physical resolution. Single-panel: the panel-wide globals.
     *
     * Returns false (and writes nothing) when no command could be built, i.e. the main-panel
     * mode can't be read on a dual-internal device.
     */
    fun setRate(hz: Int): Boolean {
        // The physical resolution is needed only to key the dual-internal preferred-mode command;
        // on single-panel it stays null.
        val mode = if (dualInternalDisplay) mainMode() else null
        val cmd = RefreshRatePlan.setRateCommand(
            dualInternalDisplay, mode?.physicalWidth, mode?.physicalHeight, hz,
        )
        if (cmd == null) {
            PulseLog.w("PulseRefresh",
                "setRate($hz) skipped — main-panel mode unreadable on dual-display device")
            return false
        }
        // The command's own result isn't checked, so true means only that a command was issued.
        RootSupport.runRootCommand(cmd)
        PulseLog.i("PulseRefresh",
            "setRate($hz) via ${if (dualInternalDisplay) "preferred-mode (main panel only)" else "legacy globals"}")
        return true
    }

    /**
     * Release the main-panel rate preference at session end — dual-internal only; no-op when
     * [RefreshRatePlan.clearCommand] returns null.
     */
    fun releaseSessionRefresh() {
        val cmd = RefreshRatePlan.clearCommand(dualInternalDisplay) ?: return
        RootSupport.runRootCommand(cmd)
        PulseLog.i("PulseRefresh", "session end — cleared display-0 preference (vendor tile owns the panel)")
    }

    /** Run the legacy-globals migration command, if the plan provides one. */
    fun migrateLegacyGlobals() {
        RefreshRatePlan.migrationCommand(dualInternalDisplay)?.let { RootSupport.runRootCommand(it) }
    }

    /** Current rate: the main panel's live refresh rate on dual-internal, else the
     *  `peak_refresh_rate` setting. Null = unreadable. */
    fun readPeak(): Int? =
        if (dualInternalDisplay) mainMode()?.refreshRate?.roundToInt()
        else RootSupport.runRootCommand("settings get system peak_refresh_rate")
            ?.trim()?.toFloatOrNull()?.toInt()

    /**
     * Restore the refresh control to stock. Dual-internal: clear the display-0 preference.
     * Single-panel: restore the captured peak rate, or do nothing when none was captured.
     *
     * @param capturedHz the peak rate sampled before tuning, or null if it could not be read.
     */
    fun restoreStock(capturedHz: Int?) {
        val clear = RefreshRatePlan.clearCommand(dualInternalDisplay)
        // A non-null clear command is taken to mean dual-internal, so any capturedHz is ignored
        // there.
        if (clear != null) {
            RootSupport.runRootCommand(clear)
            PulseLog.i("PulseRefresh", "restoreStock — cleared display-0 preference (dual-internal)")
            return
        }
        if (capturedHz != null) {
            PulseLog.i("PulseRefresh", "restoreStock — restoring captured ${capturedHz}Hz (single-panel)")
            restoreCaptured(capturedHz)
            return
        }
        PulseLog.d("PulseRefresh", "restoreStock — nothing to restore")
    }

    companion object {
        /** Display name of the secondary internal panel, used for runtime dual-panel detection. */
        private const val SECOND_PANEL_NAME = "Screen-2"
    }
}
