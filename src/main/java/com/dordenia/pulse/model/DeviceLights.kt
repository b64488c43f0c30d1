package com.dordenia.pulse.model

import android.os.Build

/**
 * Decisions about this device's stick lighting, made from the manufacturer string.
 * Production reads the live value through `perStickHere`/`ayaneo`/`supported`.
 */
object DeviceLights {
    // Reading `Build.MANUFACTURER` may throw outside a real device, so read it once, safely.
    private val manufacturer: String? by lazy {
        // Evaluated once, and a failure is cached as null, which counts as not AYANEO, so
        // per-stick lighting stays on.
        runCatching { Build.MANUFACTURER }.getOrNull()
    }

    /** True when [manufacturer] is AYANEO. */
    fun isAyaneo(manufacturer: String?): Boolean =
        manufacturer?.trim()?.equals("AYANEO", ignoreCase = true) == true

    /** True when Pulse's own lights can drive this device; currently every device. */
    fun pulseDrives(manufacturer: String?): Boolean = true

    /** True when the two thumbsticks can be lit independently; not on AYANEO. */
    fun perStick(manufacturer: String?): Boolean = !isAyaneo(manufacturer)

    /** The stick a manual color targets: the stored one, or both without per-stick addressing. */
    fun manualTarget(stored: RgbStick, perStick: Boolean): RgbStick =
        if (perStick) stored else RgbStick.BOTH

    /** What the two color swatches display; without per-stick addressing both show the left color. */
    fun shownColors(left: Int, right: Int, perStick: Boolean): Pair<Int, Int> =
        left to if (perStick) right else left

    /** True on an AYANEO device. */
    val ayaneo: Boolean get() = isAyaneo(manufacturer)

    /** True where the sticks can be lit independently. */
    val perStickHere: Boolean get() = perStick(manufacturer)

    /** True where Pulse's own lights drive at all. */
    val supported: Boolean get() = pulseDrives(manufacturer)
}
