package com.dordenia.pulse.model

import kotlin.math.abs

/**
 * Decides which GPU and CPU floors should be pinned and maps them to policy-local
 * levels. Pure: no I/O.
 */
object FloorPlan {

    /**
     * What the applier pins the GPU policy's `min_freq` to.
     */
    sealed interface GpuPin {
        /** Nothing pinned. */
        data object None : GpuPin

        /** Pin the floor to the cap's own level. */
        data object LockToCap : GpuPin

        /** Pin the floor to a policy-local level — `0` is the fastest step, growing slower. */
        data class Floor(val level: Int) : GpuPin
    }

    /**
     * One settings-apply outcome.
     *
     * - [Hold] — hold the pins in [held]; [afterReboot] marks an apply following a reboot.
     * - [Release] — release every pin.
     */
    sealed interface Apply {
        /**
         * afterReboot feeds cpuFloorOwed, which forces a CPU floor rewrite even when the apply was
         * not reset.
         */
        data class Hold(val held: Held, val afterReboot: Boolean = false) : Apply
        data object Release : Apply
    }

    /** The pins the user (or a saved profile) is asking for. Empty == all off. */
    data class Held(
        val gpuLocked: Boolean = false,
        val gpuFloorPercent: Int = 0,
        val cpuFloorPercent: Int = 0,
    ) {
        /**
         * A negative percent counts as off, the same as zero.
         */
        val any: Boolean get() = gpuLocked || gpuFloorPercent > 0 || cpuFloorPercent > 0

        companion object {
            val NONE = Held()
            /**
             * Both overloads copy the same three fields, so a live state and a saved profile
             * compare equal through the data class.
             */
            fun of(state: SideControlState) =
                Held(state.gpuLocked, state.gpuFloorPercent, state.cpuFloorPercent)
            fun of(saved: CustomTuning) =
                Held(saved.gpuLocked, saved.gpuFloorPercent, saved.cpuFloorPercent)
        }
    }

    /**
     * The ambient pins: nothing while the auto-TDP default is enabled, otherwise the
     * given pins unchanged.
     */
    fun ambientHeld(
        gpuLocked: Boolean,
        gpuFloorPercent: Int,
        cpuFloorPercent: Int,
        autoTdpDefaultEnabled: Boolean,
    ): Held =
        if (autoTdpDefaultEnabled) Held.NONE else Held(gpuLocked, gpuFloorPercent, cpuFloorPercent)

    /** A CPU floor is owed a write after the apply was reset or after a reboot. */
    fun cpuFloorOwed(held: Held, applyWasReset: Boolean, afterReboot: Boolean): Boolean =
        held.cpuFloorPercent > 0 && (applyWasReset || afterReboot)

    /**
     * The GPU min level [pin] is expected to leave behind: the slowest level when
     * nothing is pinned, the cap level for a lock, or the floor's own level.
     */
    fun expectedMinLevel(
        pin: GpuPin,
        gpu: CpuPolicyInfo,
        capLevel: Int?,
    ): Int? = when (pin) {
        // With nothing pinned, the policy should sit at its slowest step. An empty frequency list
        // gives 0.
        GpuPin.None -> slowestLevel(gpu)
        // This is null when no cap is known, so nothing can be expected.
        GpuPin.LockToCap -> capLevel
        is GpuPin.Floor -> pin.level
    }

    /**
     * The min level to restore from a captured one: clamped to the policy's range and
     * never faster than the restored cap. Null when it would be the slowest level anyway.
     */
    fun gpuRestoreLevel(
        capturedMinLevel: Int?,
        restoredCapLevel: Int?,
        gpu: CpuPolicyInfo?,
    ): Int? {
        capturedMinLevel ?: return null
        if (gpu == null || gpu.supportedFrequencies.isEmpty()) return null
        val slowest = slowestLevel(gpu)
        // Two clamps run in this order: first into 0..slowest, then no faster than the cap. A cap
        // level of 3 lifts a captured 1 to 3, so a captured minimum can never undercut the
        // restored cap.
        val clamped = capturedMinLevel.coerceIn(0, slowest).coerceAtLeast(restoredCapLevel ?: 0)
        // A result at the slowest level pins nothing, so it reads as null. With 8 steps, slowest
        // is 7, and a clamped 7 gives null.
        return if (clamped < slowest) clamped else null
    }

    /** The level of the slowest supported step. */
    fun slowestLevel(gpu: CpuPolicyInfo): Int =
        (gpu.supportedFrequencies.size - 1).coerceAtLeast(0)

    /**
     * The floor level the slider yields: [percent]% of the selectable max frequency,
     * mapped to the nearest level. The slowest level when no percent is set.
     */
    fun gpuFloorLevel(gpu: CpuPolicyInfo, percent: Int): Int {
        if (percent <= 0 || gpu.supportedFrequencies.isEmpty()) return slowestLevel(gpu)
        // Integer division truncates toward zero. With a max of 900000 kHz and 50%, the target is
        // 450000 kHz, which then snaps to the nearest supported step.
        return levelForFreq(gpu, gpu.selectableMaxFreq * percent / 100)
    }

    /** [freqKhz] mapped to the nearest policy-local level. */
    fun levelForFreq(gpu: CpuPolicyInfo, freqKhz: Int): Int {
        val asc = gpu.supportedFrequencies
        if (asc.isEmpty()) return 0
        // An exact match wins. Otherwise the nearest step is taken, and on a tie minByOrNull keeps
        // the first one, which is the slower step.
        val indexAsc = asc.indexOf(freqKhz).takeIf { it >= 0 }
            ?: asc.indices.minByOrNull { abs(asc[it] - freqKhz) } ?: asc.lastIndex
        // The levels run the other way from the ascending list. With 5 steps, ascending index 4
        // (the fastest) becomes level 0, and index 0 becomes level 4.
        return (asc.size - 1 - indexAsc).coerceIn(0, asc.lastIndex)
    }

    /**
     * The frequency the floor for [percent] lands on, or null when no floor is set.
     * Resolved through [gpuFloorLevel] so both name the same step.
     */
    fun gpuFloorKhz(gpu: CpuPolicyInfo, percent: Int): Int? {
        val asc = gpu.supportedFrequencies
        if (percent <= 0 || asc.isEmpty()) return null
        // This turns the level back into an ascending index, the inverse of levelForFreq, so the
        // kHz shown matches the level that gets pinned.
        return asc.getOrNull(asc.lastIndex - gpuFloorLevel(gpu, percent))
    }

    /**
     * Decide the GPU pin: a lock pins to the cap, a floor percent pins its level
     * (never faster than the cap), anything else pins nothing.
     */
    fun gpuPin(
        held: Held,
        gpu: CpuPolicyInfo?,
        capLevel: Int?,
    ): GpuPin {
        val g = gpu ?: return GpuPin.None
        if (g.supportedFrequencies.isEmpty()) return GpuPin.None
        // A lock beats any floor percent. The cap level itself is resolved by the caller through
        // expectedMinLevel.
        if (held.gpuLocked) return GpuPin.LockToCap
        if (held.gpuFloorPercent <= 0) return GpuPin.None
        // Never pierce the cap: a slider below the active cap pins at the cap.
        val level = gpuFloorLevel(g, held.gpuFloorPercent).coerceAtLeast(capLevel ?: 0)
        // A floor at the slowest level raises nothing, so it reads as None.
        return if (level >= slowestLevel(g)) GpuPin.None else GpuPin.Floor(level)
    }
}
