package com.dordenia.pulse.model

import android.os.Build
import com.dordenia.pulse.data.FanMode
import java.io.File

/**
 * Device-specific fan plumbing for the Custom-mode slider. The nodes differ per handheld: AYN drives a
 * PWM node and a fan mode key, while AYANEO exposes a pwm-fan and only an Auto/Custom switch.
 */
data class FanHardware(
    val name: String,
    /** Custom-mode duty node the slider writes. */
    val dutyPath: String,
    /** Period node. null = none. */
    val periodPath: String?,
    /** Duty counts at 100%. */
    val fixedPeriod: Int,
    /** Fan speed readout node. */
    val speedPath: String,
    /** Fan state node. null = none. */
    val statePath: String?,
    /** Fan mode key for vendor modes, or null when the device only has Auto/Custom. */
    val modeKey: String?,
    val modes: List<FanMode>,
) {
    /**
     * modeKey alone decides this, so AYN (modeKey "fan_mode") has vendor modes and every
     * ayaneo(...) instance has none.
     */
    val hasVendorModes: Boolean get() = modeKey != null

    /** Without vendor modes only Custom (6) is kept; every other mode becomes 4. */
    fun normalizeMode(mode: Int): Int = if (!hasVendorModes && mode != 6) 4 else mode

    /**
     * AYN is built once; ayaneo() builds a new instance per call because its paths depend on the
     * hwmon name.
     */
    companion object {
        /** AYANEO pwm-fan node root; the hwmon numeric suffix varies, so [current] lists this dir. */
        const val AYANEO_HWMON_DIR = "/sys/devices/platform/soc/soc:pwm-fan/hwmon"

        /** AYN PWM fan. */
        val AYN: FanHardware = FanHardware(
            name = "AYN gpio5_pwm2",
            dutyPath = "/sys/class/gpio5_pwm2/duty",
            periodPath = "/sys/class/gpio5_pwm2/period",
            fixedPeriod = 50_000,
            speedPath = "/sys/class/gpio5_pwm2/speed",
            statePath = "/sys/class/gpio5_pwm2/state",
            modeKey = "fan_mode",
            modes = listOf(
                FanMode(1, "Silent"),
                FanMode(4, "Smart"),
                FanMode(5, "Sport"),
                FanMode(6, "Custom"),
            ),
        )

        /** AYANEO pwm-fan. pwm1 is direct 0-255. No period node, no state node, no vendor modes. */
        fun ayaneo(hwmon: String): FanHardware = FanHardware(
            name = "AYANEO pwm-fan",
            dutyPath = "$AYANEO_HWMON_DIR/$hwmon/pwm1",
            periodPath = null,
            fixedPeriod = 255,
            speedPath = "$AYANEO_HWMON_DIR/$hwmon/fan1_input",
            statePath = null,
            modeKey = null,
            modes = listOf(FanMode(4, "AYANEO"), FanMode(6, "Custom")),
        )

        /**
         * Pick the hardware by manufacturer (trimmed, case-insensitive). AYANEO gets the pwm-fan under the
         * lowest hwmon dir; anything else falls back to AYN.
         */
        fun resolve(manufacturer: String?, hwmonDirs: List<String>?): FanHardware {
            // Trimming lets a manufacturer string with surrounding whitespace still match
            // "AYANEO".
            val mfr = manufacturer?.trim()
            return when {
                // A null manufacturer never equals "AYANEO", even with ignoreCase, so null takes
                // the AYN branch.
                mfr.equals("AYANEO", ignoreCase = true) -> {
                    // Lowest hwmonN; hwmon0 if none is listed.
                    val hwmon = hwmonDirs.orEmpty().filter { it.startsWith("hwmon") }.minOrNull() ?: "hwmon0"
                    ayaneo(hwmon)
                }
                else -> AYN
            }
        }

        /** Resolved once on first use; falls back to AYN if probing fails. */
        val current: FanHardware by lazy {
            try {
                val mfr = Build.MANUFACTURER
                // list() returns null when the directory is missing or unreadable; resolve treats
                // a null list as empty and falls back to hwmon0.
                val dirs = File(AYANEO_HWMON_DIR).list()?.toList()
                resolve(mfr, dirs)
            } catch (_: Throwable) {
                AYN
            }
        }
    }
}
