package com.dordenia.pulse.model

/**
 * Per-transition ownership of the per-app tuning knobs (fan and refresh rate).
 *
 * On every activity switch the incoming activity's per-app entry decides which knobs
 * it manages. For each knob it manages, the current value is captured once (only if no
 * snapshot is held yet); for each knob it does not manage, the held snapshot is
 * restored.
 *
 * Pure model: the control loop tracks only which knob is currently captured; this
 * object decides the capture/restore plan from plain values.
 */
object ChainTransition {

    /**
     * Which knobs the incoming activity manages. An auto-TDP activity always manages
     * the refresh rate and manages the fan only when auto-TDP forces the smart fan;
     * otherwise a knob is managed when the per-app config sets it.
     */
    fun incoming(config: PerAppConfig?, isAutoTdp: Boolean, autoTdpForcesSmartFan: Boolean): Incoming =
        if (isAutoTdp) Incoming(autoTdpForcesSmartFan, true)
        else Incoming(config?.fanMode != null, config?.refreshRateHz != null)

    /**
     * Snapshot-ownership deltas for one switch: new snapshots to CAPTURE (armed only if
     * not already held) and the held snapshots to RESTORE.
     *
     * @param snapshotFan the held fan snapshot (null = none).
     * @param snapshotRefresh the held refresh snapshot (null = none).
     * @param incoming which knobs the incoming activity sets ([incoming]).
     * @param globalFanManaged true iff the global config's fan is a managed override;
     *   the fan snapshot is then left alone instead of being restored.
     */
    fun onSwitch(
        snapshotFan: Int?,
        snapshotRefresh: Int?,
        incoming: Incoming,
        globalFanManaged: Boolean = false,
    ): Plan {
        // Capture is armed only when no snapshot is held, so a chain of managing activities keeps
        // the value from before the first one; re-capturing would save an already tuned value and
        // restore that instead. Example: refresh held at 60, next app also sets 120, no capture
        // and no restore.
        return Plan(
            captureFan = incoming.setsFan && snapshotFan == null,
            captureRefresh = incoming.setsRefresh && snapshotRefresh == null,
            // The fan snapshot is restored only when neither the incoming activity nor
            // a managed global config owns the fan.
            restoreFan = if (!incoming.setsFan && !globalFanManaged) snapshotFan else null,
            restoreRefresh = if (incoming.setsRefresh) null else snapshotRefresh,
        )
    }

    /** Which knobs the incoming activity's per-app entry manages ([Plan] capture rules). */
    data class Incoming(val setsFan: Boolean, val setsRefresh: Boolean)

    /** The per-transition ownership plan for one switch. */
    data class Plan(
        val captureFan: Boolean,
        val captureRefresh: Boolean,
        val restoreFan: Int?,
        val restoreRefresh: Int?,
    ) {
        /** Nothing to grab or release. */
        val isNoOp: Boolean
            get() = !captureFan && !captureRefresh && restoreFan == null && restoreRefresh == null
    }
}
