package com.dordenia.pulse.model

/**
 * Pure post-apply transitions for the side-control intents: the app-state
 * fields a successful tier apply must set.
 */
object TierTransition {

    /** Applied a preset tier: grip defaults in, GPU floor/lock out. */
    fun afterPreset(current: SideControlState): SideControlState = current.copy(
        powerTargetEnabled = false,
        gpuLocked = false,
        gpuFloorPercent = 0,
        cpuFloorPercent = 0,
        primeCoreBoostLimited = false,
    )

    /** Custom tuning restored: every field IS the saved tuning. */
    fun afterCustomRestore(saved: CustomTuning): SideControlState = SideControlState(
        powerTargetEnabled = saved.powerTargetEnabled,
        powerTargetPercent = saved.powerTargetPercent,
        powerTargetCpuOnly = saved.powerTargetCpuOnly,
        gpuLocked = saved.gpuLocked,
        gpuFloorPercent = saved.gpuFloorPercent,
        cpuFloorPercent = saved.cpuFloorPercent,
        primeCoreBoostLimited = saved.primeCoreBoostLimited,
    )

    /** The home GPU lock toggled; locking clears the GPU floor. */
    fun afterGpuLock(current: SideControlState, locked: Boolean): SideControlState =
        if (locked) {
            // Locking the GPU and keeping a GPU floor are never both set by this transition.
            current.copy(gpuLocked = true, gpuFloorPercent = 0)
        } else {
            // Unlocking leaves the floor at whatever it was, so a floor cleared by locking stays
            // at zero.
            current.copy(gpuLocked = false)
        }

    /** The Power Target grip toggled (percent carries over). */
    fun afterPowerTargetEnabled(current: SideControlState, enabled: Boolean): SideControlState =
        current.copy(powerTargetEnabled = enabled)

    /** The home CPU floor slider committed. */
    fun afterCpuFloor(current: SideControlState, percent: Int): SideControlState =
        current.copy(cpuFloorPercent = percent)

    /** The home GPU floor slider committed. */
    fun afterGpuFloor(current: SideControlState, percent: Int): SideControlState =
        current.copy(gpuFloorPercent = percent)

    /** The home Prime boost limiter toggled. */
    fun afterPrimeBoost(current: SideControlState, limited: Boolean): SideControlState =
        current.copy(primeCoreBoostLimited = limited)
}
