/*
 * Returns fanController's current fan mode as an Int, or null.
 */
package com.dordenia.pulse.ui

internal suspend fun TunerViewModel.readFanMode(): Int? = fanController.readMode()
