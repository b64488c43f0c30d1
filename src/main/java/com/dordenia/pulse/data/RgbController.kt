package com.dordenia.pulse.data

import android.content.Context
import android.os.BatteryManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.DeviceLights
import com.dordenia.pulse.model.RgbLightSwitch
import com.dordenia.pulse.model.RgbMode
import com.dordenia.pulse.root.RootSupport
import com.dordenia.pulse.ui.v2.heat

/**
 * The joystick lights. AYANEO goes through [AyaneoLights] (system settings, one colour for both
 * sticks); other devices through the sticks' LED nodes ([LEFT], [RIGHT]) and their power switch
 * ([SWITCH], "L,R" flags decided by [RgbLightSwitch]). The user's own state is captured before
 * PULSE first drives the lights and restored by [off].
 */
class RgbController(context: Context) {
    /**
     * Kept in shared preferences so the user's original switch state survives a restart before
     * off().
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val ayaneo = AyaneoLights(context.applicationContext, prefs)
    private val batteryManager = context.applicationContext.getSystemService(BatteryManager::class.java)

    /** Turns the lights on for a pick, after keeping the user's own state. */
    fun switchLightsOnForPick() {
        if (DeviceLights.ayaneo) {
            ayaneo.switchLightsOnForPick()
            return
        }
        val current = RootSupport.runRootCommand("cat $SWITCH")
        // Captured only once, until off() clears it, so later picks never overwrite the user's
        // state with PULSE's own.
        if (prefs.getString(PREF_SWITCH_ORIG, null) == null && current != null) {
            prefs.edit().putString(PREF_SWITCH_ORIG, current.trim()).apply()
        }
        // A null from onPick means nothing is written to the switch.
        RgbLightSwitch.onPick(current)?.let { write(SWITCH, it) }
    }

    /** Lights the sticks as [settings] say, by the battery level and SoC temperature now. */
    fun applyNow(settings: AppSettings) =
        apply(settings, batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY), FanCurveController.readSocTempC())

    /**
     * Lights the sticks as [settings] say: a battery colour (red to green by [batteryPercent]), a
     * heat colour (by [tempC], 30–90 °C), the manual colours, or off.
     */
    fun apply(settings: AppSettings, batteryPercent: Int?, tempC: Int?) {
        when (settings.rgbMode) {
            RgbMode.OFF -> off()
            RgbMode.BATTERY -> {
                // A missing reading counts as full. Hue 120 * f: 0% is red (0), 50% yellow (60),
                // 100% green (120).
                val f = ((batteryPercent ?: 100) / 100f).coerceIn(0f, 1f)
                both(Color.hsv(120f * f, 1f, 1f).toArgb(), 1f)
            }
            RgbMode.HEAT -> {
                // A missing reading counts as 30 °C. f: 30 °C -> 0, 60 °C -> 0.5, 90 °C or more ->
                // 1.
                val f = (((tempC ?: 30) - 30) / 60f).coerceIn(0f, 1f)
                both(heat(f).toArgb(), 1f)
            }
            RgbMode.MANUAL -> {
                // Switches the lights on before the colours are written.
                switchLightsOnForPick()
                val (left, right) = DeviceLights.shownColors(
                    settings.rgbManualLeftColorArgb, settings.rgbManualRightColorArgb, DeviceLights.perStickHere,
                )
                if (DeviceLights.ayaneo) {
                    show(left, settings.rgbManualLeftBrightness)
                } else {
                    stick(LEFT, left, settings.rgbManualLeftBrightness)
                    // Without per-stick control the right stick takes the left brightness.
                    stick(RIGHT, right, if (DeviceLights.perStickHere) settings.rgbManualRightBrightness else settings.rgbManualLeftBrightness)
                }
            }
        }
    }

    /** Hands the lights back as the user had them. */
    fun off() {
        if (DeviceLights.ayaneo) {
            ayaneo.off()
            return
        }
        val current = RootSupport.runRootCommand("cat $SWITCH")
        // Passes the stored original so the switch goes back to the user's own state.
        RgbLightSwitch.onOff(current, RgbLightSwitch.ON, prefs.getString(PREF_SWITCH_ORIG, null))?.let { write(SWITCH, it) }
        // Forgotten after off(), so the next pick captures the state as it is then.
        prefs.edit().remove(PREF_SWITCH_ORIG).apply()
    }

    private fun both(argb: Int, brightness: Float) {
        switchLightsOnForPick()
        if (DeviceLights.ayaneo) show(argb, brightness) else {
            stick(LEFT, argb, brightness)
            stick(RIGHT, argb, brightness)
        }
    }

    /**
     * Splits ARGB into channels, dropping alpha: 0xFF3366CC gives 51, 102, 204.
     */
    private fun show(argb: Int, brightness: Float) =
        ayaneo.show(argb shr 16 and 0xFF, argb shr 8 and 0xFF, argb and 0xFF, brightness)

    private fun stick(dir: String, argb: Int, brightness: Float) {
        RootSupport.runRootStatements(
            listOf(
                "echo '${argb shr 16 and 0xFF} ${argb shr 8 and 0xFF} ${argb and 0xFF}' > $dir/multi_intensity",
                "echo ${(brightness.coerceIn(0f, 1f) * 255).toInt()} > $dir/brightness",
            ),
        )
    }

    private fun write(path: String, value: String) {
        // The value is single-quoted in the shell command.
        RootSupport.runRootCommand("echo '$value' > $path")
    }

    companion object {
        private const val PREFS = "pulse_rgb"
        private const val PREF_SWITCH_ORIG = "switch_orig"

        /** The sticks' LED class devices (multi-colour intensity and brightness) and their power switch. */
        const val LEFT = "/sys/class/leds/joystick_left"
        const val RIGHT = "/sys/class/leds/joystick_right"
        const val SWITCH = "/sys/class/leds/joystick_power/state"
    }
}
