/*
 * Applies the chosen governor option to the live state's policies and returns the controller's
 * result.
 */
package com.dordenia.pulse.ui

import com.dordenia.pulse.data.GovernorOption

internal fun TunerViewModel.applyTierChosenGovernor(option: GovernorOption): String? =
    governorController.setGovernor(state.value.policies, option)
