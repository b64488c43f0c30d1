/*
 * Packages the companion's core-online call as a two-argument function value.
 */
package com.dordenia.pulse.data

/** Function reference to [AutoTuneController.Companion.setCoresOnlineToDevice]. */
internal class SetCoresOnlineToDeviceReference(private val receiver: AutoTuneController.Companion) : Function2<List<Int>, Boolean, Unit> {
  /**
   * Hands the core list and the flag through in their given order.
   */
  public override fun invoke(p1: List<Int>, p2: Boolean) = receiver.setCoresOnlineToDevice(p1, p2)
}
