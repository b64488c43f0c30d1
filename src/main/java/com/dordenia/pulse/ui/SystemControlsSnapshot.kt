package com.dordenia.pulse.ui

import com.dordenia.pulse.data.DisplayController

/** The system controls read together in one refresh: fan mode, native display spec, governor,
 *  refresh rate and whether custom fan control is available. */
data class SystemControlsSnapshot(
    val mode: Int?,
    val native: DisplayController.DisplaySpec?,
    val gov: String?,
    val rr: Int?,
    val customFan: Boolean,
)
