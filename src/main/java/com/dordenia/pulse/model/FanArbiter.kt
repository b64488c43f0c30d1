package com.dordenia.pulse.model

/**
 * PULSE-owned fan-mode intent, as a pure function of one tick's inputs. The caller carries out the
 * returned [FanAction]; vendor writes are only requested when the live mode read differs.
 */
object FanArbiter {
    /**
     * With [autoTdpActive], supervises [managedFanMode] (mode 6 = Custom runs the agent loop when
     * supported). Otherwise applies [boundFanMode] (falling back to [managedFanMode]); with neither,
     * releases once to [releaseMode] unless [releaseLatched]. An unreadable live mode yields
     * [FanAction.None].
     */
    fun decide(
        autoTdpActive: Boolean,
        boundFanMode: Int?,
        managedFanMode: Int?,
        customFanSupported: Boolean,
        releaseLatched: Boolean,
        releaseMode: Int,
        readLiveMode: () -> Int?,
    ): FanAction {
        if (autoTdpActive) {
            // Custom is checked before the null check and never reads the live mode; the agent
            // loop owns it.
            if (managedFanMode == 6) {
                return if (customFanSupported) FanAction.RunCustomLoop else FanAction.None
            }
            // Supervision with no managed mode writes nothing and does not release.
            managedFanMode ?: return FanAction.None
            val live = readLiveMode() ?: return FanAction.None
            return if (live != managedFanMode) FanAction.SetVendorMode(managedFanMode) else FanAction.None
        }
        // A bound mode overrides the managed one outside supervision.
        val desired = boundFanMode ?: managedFanMode
        if (desired == null) {
            // Once latched the release is not repeated, even if the live mode drifts away from
            // releaseMode.
            if (releaseLatched) return FanAction.None
            // An unreadable mode skips the release this tick; it is retried next tick while
            // unlatched.
            val live = readLiveMode() ?: return FanAction.None
            return if (live != releaseMode) {
                FanAction.ReleaseToVendor(releaseMode)
            } else {
                FanAction.None
            }
        }
        // Custom (6) falls back to vendor mode 4 when the custom loop is unsupported.
        val target =
            if (desired == 6) {
                if (customFanSupported) return FanAction.RunCustomLoop
                4
            } else {
                desired
            }
        // Vendor writes happen only on mismatch, so a steady mode produces no repeated writes.
        val live = readLiveMode() ?: return FanAction.None
        return if (live != target) FanAction.SetVendorMode(target) else FanAction.None
    }
}
