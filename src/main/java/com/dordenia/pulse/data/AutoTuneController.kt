package com.dordenia.pulse.data

import com.dordenia.pulse.model.AutoTdpBias
import com.dordenia.pulse.model.CpuPolicyInfo
import com.dordenia.pulse.model.DeviceProfiles
import com.dordenia.pulse.root.RootSupport

/**
 * AutoTDP: caps the clusters and the GPU to the least power that holds the game's FPS target. The
 * device writes are the companion's, so the Tune page's side controls share them.
 */
class AutoTuneController {
    companion object {
        private const val TAG = "PulseAuto"

        /** Whether the device's power tuning (watt caps per bias) applies to this SoC. */
        fun appliesOdinPowerTuning(socModel: String?): Boolean = DeviceProfiles.forSoc(socModel).appliesOdinPowerTuning

        /** The package-power ceiling each bias aims under, in watts. */
        fun powerCeilingW(bias: AutoTdpBias): Float = when (bias) {
            AutoTdpBias.EFFICIENT -> 8f
            AutoTdpBias.BALANCED -> 12f
            AutoTdpBias.PERFORMANCE -> 18f
        }

        /** Writes [freqs] (kHz by policy id) as those policies' caps; others are left as they are. */
        fun applyFreqsToDevice(policies: List<CpuPolicyInfo>, freqs: Map<Int, Int>) {
            val statements = PerformanceRepository.capStatements(policies, freqs)
            if (statements.isNotEmpty()) RootSupport.runRootStatements(statements)
        }

        /** The controller's caps, written like any other cap. */
        fun applyCapsToDevice(policies: List<CpuPolicyInfo>, caps: Map<Int, Int>) = applyFreqsToDevice(policies, caps)

        /** Every policy back at its selectable max. */
        fun releaseCapsToDevice(policies: List<CpuPolicyInfo>) =
            applyFreqsToDevice(policies, policies.associate { it.id to it.selectableMaxFreq })

        /** Parks ([online] false) or unparks the given cores. */
        fun setCoresOnlineToDevice(cores: List<Int>, online: Boolean) {
            if (cores.isEmpty()) return
            val v = if (online) 1 else 0
            RootSupport.runRootStatements(cores.map { "echo $v > /sys/devices/system/cpu/cpu$it/online" })
            PulseLog.i(TAG, "cores ${cores.joinToString(",")} ${if (online) "online" else "parked"}")
        }
    }
}
