package com.dordenia.pulse.ui

import com.dordenia.pulse.data.GovernorOption

/** Set the CPU governor on the current policies. */
internal suspend fun TunerViewModel.chooseGovernor(option: GovernorOption): String? =
    governorController.setGovernor(state.value.policies, option)
