package com.dordenia.pulse.model

/** When the stock firmware clock path engages and when the stock clocks
 *  apply, as pure functions of the current state. */
object StockBinding {
    /** Tiers that cap clocks. */
    private val CAPPING_TIERS = setOf(PowerTier.BALANCED, PowerTier.POWER_SAVING, PowerTier.CUSTOM)

    /** True when the ambient tier caps clocks; AutoTDP never does. */
    fun ambientCaps(autoTdpDefault: Boolean, activeTierLabel: String?): Boolean =
        !autoTdpDefault && PowerTier.entries.find { it.label == activeTierLabel }?.let { it in CAPPING_TIERS } == true

    /**
     * Hardware extras engage the stock path even when the ambient tier does not cap clocks.
     */
    fun engages(hasExtras: Boolean, ambientCaps: Boolean): Boolean = hasExtras || ambientCaps

    /** Stock clocks apply only when the ambient tier caps. */
    fun appliesStockClocks(ambientCaps: Boolean): Boolean = ambientCaps
}
