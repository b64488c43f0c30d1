package com.dordenia.pulse.overlay

/**
 * Decides whether the OSD config should be re-pushed to the running overlay.
 */
object OverlayConfigSync {

    /** Push only when the config actually changed since the last push, so an unrelated
     *  settings write doesn't resend the same config. */
    fun toPush(
        lastPushed: OverlayConfig?,
        fromSettings: OverlayConfig,
    ): OverlayConfig? {
        // Data-class equality compares every field, so a change in any single setting triggers a
        // push; a null last push always pushes.
        return fromSettings.takeIf { it != lastPushed }
    }
}
