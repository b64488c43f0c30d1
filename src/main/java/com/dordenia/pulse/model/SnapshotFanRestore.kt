package com.dordenia.pulse.model

/** Pure rule for restoring the pre-apply snapshot's fan mode.
 *
 *  Recorded mode 6 (Manual passthrough) is not a drivable target, so it
 *  restores as [releaseMode]. */
object SnapshotFanRestore {
    /**
     * Passthrough is not a mode that can be driven.
     */
    const val MANUAL_PASSTHROUGH = 6

    /** The fan mode to write, or null to leave the mode untouched. A set
     *  [managedFanMode] overrides the snapshot. */
    fun modeToWrite(snapshotFan: Int?, managedFanMode: Int?, releaseMode: Int): Int? =
        if (snapshotFan == null || managedFanMode != null) null
        else if (snapshotFan == MANUAL_PASSTHROUGH) releaseMode
        else snapshotFan
}
