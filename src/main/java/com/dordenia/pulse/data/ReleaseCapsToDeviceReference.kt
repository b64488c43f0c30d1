/*
 * Packages the companion's cap-releasing call as a single-argument function value.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.model.CpuPolicyInfo

/** Function reference to [AutoTuneController.Companion.releaseCapsToDevice]. */
internal class ReleaseCapsToDeviceReference(private val receiver: AutoTuneController.Companion) : Function1<List<CpuPolicyInfo>, Unit> {
  /**
   * Passes the policy list straight to the held companion.
   */
  public override fun invoke(p1: List<CpuPolicyInfo>) = receiver.releaseCapsToDevice(p1)
}
