/*
 * Runs the fan sweep and returns its calibration, suspending until the sweep finishes.
 */
package com.dordenia.pulse.ui

import com.dordenia.pulse.model.FanCalibration

internal suspend fun TunerViewModel.calibrateFanSweep(): FanCalibration = runFanSweep()
