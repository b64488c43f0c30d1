/*
 * Sets a CPU floor of 0 on the snapshot's policies and returns the controller's Boolean result.
 */
package com.dordenia.pulse.ui

import com.dordenia.pulse.model.TunerState

internal fun TunerViewModel.applyTierCpuFloor(snapshot: TunerState): Boolean =
    cpuFloorController.setFloor(snapshot.policies, 0)
