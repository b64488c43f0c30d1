package com.dordenia.pulse.model

/**
 * What the fan systems must do this tick. Produced by [FanArbiter]; the executor only carries it out.
 */
sealed interface FanAction {
    /** No fan-mode write this tick. */
    data object None : FanAction

    /** Write a fixed vendor mode. */
    data class SetVendorMode(val mode: Int) : FanAction

    /** Run the custom fan loop. */
    data object RunCustomLoop : FanAction

    /** Hand the fan back to the vendor release mode once supervision has no mode left to apply. */
    data class ReleaseToVendor(val mode: Int) : FanAction
}
