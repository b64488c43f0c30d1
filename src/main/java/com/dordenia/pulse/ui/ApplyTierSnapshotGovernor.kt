/*
 * Applies a governor option to a given snapshot's policies rather than the live state's, and
 * returns the controller's result.
 */
package com.dordenia.pulse.ui

import com.dordenia.pulse.data.GovernorOption
import com.dordenia.pulse.model.TunerState

internal fun TunerViewModel.applyTierSnapshotGovernor(snapshot: TunerState, option: GovernorOption): String? =
    governorController.setGovernor(snapshot.policies, option)
