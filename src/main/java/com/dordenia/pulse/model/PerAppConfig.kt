package com.dordenia.pulse.model

import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * One game's own settings. [binding] names what runs while it is in front: a tier ("tier:MAX"),
 * AutoTDP ([AUTO_TDP]), stock clocks ([AUTO_OFF]) or a saved setup's id; null follows the global
 * mode. Null fields leave that knob to the global state.
 */
@Serializable
data class PerAppConfig(
    val packageName: String,
    val binding: String? = null,
    val fpsTarget: Int? = null,
    val refreshRateHz: Int? = null,
    val fanMode: Int? = null,
) {
    companion object {
        const val AUTO_TDP = "autotdp"
        const val AUTO_OFF = "auto_off"
        private const val TIER_PREFIX = "tier:"

        /**
         * Uses the constant name, e.g. "tier:POWER_SAVING", not the label. Renaming a constant
         * makes stored bindings stop resolving.
         */
        fun tierBinding(tier: PowerTier): String = TIER_PREFIX + tier.name

        fun isAutoOff(binding: String): Boolean = binding == AUTO_OFF

        /**
         * Takes a nullable binding, so null (follow global) is simply not AutoTDP.
         */
        fun isAutoTdp(binding: String?): Boolean = binding == AUTO_TDP

        /**
         * Null for AutoTDP, stock, a saved setup's id, or a name that is no longer a PowerTier
         * constant.
         */
        fun tierFromBinding(binding: String): PowerTier? =
            binding.takeIf { it.startsWith(TIER_PREFIX) }
                ?.let { name -> PowerTier.entries.find { it.name == name.removePrefix(TIER_PREFIX) } }

        /** The FPS targets this SoC and panel can hold. */
        fun fpsTargetsFor(socModel: String?, panelRates: List<Int>): List<Int> =
            FpsEnforcementPlan.offeredTargets(DeviceProfiles.forSoc(socModel), panelRates)

        /** The grid target nearest [saved] (the lower one on a tie); null with an empty grid. */
        fun snapFpsTarget(saved: Int, grid: List<Int>): Int? =
            grid.sorted().minByOrNull { abs(it - saved) }

        fun fpsTargetLabel(fps: Int): String = "$fps fps"
    }
}
