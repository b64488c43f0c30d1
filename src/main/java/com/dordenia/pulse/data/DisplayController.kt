package com.dordenia.pulse.data

import com.dordenia.pulse.root.RootSupport

/**
 * The resolution scale: the main display's size and density overridden through `wm` as a
 * percentage of the panel's physical values.
 */
class DisplayController {
    /** The panel's physical size and density. */
    data class DisplaySpec(val width: Int, val height: Int, val densityDpi: Int)

    /** The physical spec as `wm` reports it; null when unreadable. */
    fun readNative(): DisplaySpec? {
        val size = RootSupport.runRootCommand("wm size") ?: return null
        val density = RootSupport.runRootCommand("wm density") ?: return null
        /**
         * The size comes from the first "Physical size" line, read as width x height.
         */
        val (w, h) = SIZE.find(size.lineSequence().firstOrNull { it.startsWith("Physical size") }.orEmpty())
            ?.destructured ?: return null
        val dpi = density.lineSequence().firstOrNull { it.startsWith("Physical density") }
            ?.substringAfter(':')?.trim()?.toIntOrNull() ?: return null
        return DisplaySpec(w.toInt(), h.toInt(), dpi)
    }

    /** The current scale in percent of [nativeSpec]: 100 without an override. */
    fun readScalePercent(nativeSpec: DisplaySpec): Int {
        val size = RootSupport.runRootCommand("wm size").orEmpty()
        val override = size.lineSequence().firstOrNull { it.startsWith("Override size") } ?: return 100
        val (w, _) = SIZE.find(override)?.destructured ?: return 100
        // The result rounds to the nearest percent: an 810 override on a 1080 panel gives (81000 +
        // 540) / 1080 = 75.
        return (w.toInt() * 100 + nativeSpec.width / 2) / nativeSpec.width
    }

    /** Size and density at [percent] of [nativeSpec]; 100 (or more) removes the override. */
    fun applyScale(nativeSpec: DisplaySpec, percent: Int): Boolean {
        // Size and density are always reset together.
        val command = if (percent >= 100) {
            "wm size reset; wm density reset"
        } else {
            // The scale never goes under 50 %, and integer division truncates. A 1080x1920, 480
            // dpi panel at 40 is held to 50 and gets 540x960, 240 dpi.
            val p = percent.coerceAtLeast(MIN_PERCENT)
            "wm size ${nativeSpec.width * p / 100}x${nativeSpec.height * p / 100}; " +
                "wm density ${nativeSpec.densityDpi * p / 100}"
        }
        // True only means the root command returned output, not that wm accepted it.
        return RootSupport.runRootCommand(command) != null
    }

    companion object {
        const val MIN_PERCENT = 50
        private val SIZE = Regex("(\\d+)x(\\d+)")
    }
}
