package com.dordenia.pulse.data

import java.io.File

/** The battery's own figures, from its power-supply node. */
object BatteryReader {
    const val NODE = "/sys/class/power_supply/battery"

    /** Nominal cell voltage used to turn charge into energy. */
    const val NOMINAL_VOLTS = 3.87f

    /** The battery's full charge as energy, Wh; null when unreadable. */
    fun capacityWh(): Float? =
        read("charge_full")?.toLongOrNull()?.takeIf { it > 0 }?.let { it / 1_000_000f * NOMINAL_VOLTS }

    /** Level, charging state and the power flowing out (in while charging), mW. */
    fun percent(): Int? = read("capacity")?.toIntOrNull()

    fun charging(): Boolean = read("status") == "Charging" || read("status") == "Full"

    fun powerMw(): Int? {
        val ua = read("current_now")?.toLongOrNull() ?: return null
        val uv = read("voltage_now")?.toLongOrNull() ?: return null
        // The current's sign is dropped, and µA × µV / 10⁹ gives mW: 1,000,000 µA at 4,000,000 µV
        // is 4000 mW.
        return (kotlin.math.abs(ua) * uv / 1_000_000_000L).toInt()
    }

    /**
     * The node reports tenths of a degree. The division truncates.
     */
    fun tempC(): Int? = read("temp")?.toIntOrNull()?.div(10)

    private fun read(name: String): String? = runCatching { File(NODE, name).readText().trim() }.getOrNull()
}
