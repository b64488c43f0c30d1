/*
 * Packages the companion's cap-applying call as a Function2 value that can be passed where a
 * lambda is expected.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.model.CpuPolicyInfo

/** Function reference to [AutoTuneController.Companion.applyCapsToDevice]. */
internal class ApplyCapsToDeviceReference(private val receiver: AutoTuneController.Companion) : Function2<List<CpuPolicyInfo>, Map<Int, Int>, Unit> {
  /**
   * Forwards the policy list and the map to the held companion unchanged.
   */
  public override fun invoke(p1: List<CpuPolicyInfo>, p2: Map<Int, Int>) = receiver.applyCapsToDevice(p1, p2)
}
