/*
 * Reports whether custom fan control is available, delegating the check entirely to FanController.
 */
package com.dordenia.pulse.ui

import com.dordenia.pulse.data.FanController

internal fun fanCustomAvailable(): Boolean = FanController.customFanAvailable()
