package com.dordenia.pulse.ui

import com.dordenia.pulse.model.FanCurve

/**
 * Bundles the fan-curve editor's state and its change handlers.
 */
data class FanCurveEditorBindings(
    val curve: FanCurve,
    val responseStep: Int,
    val bias: Int,
    val smartEnabled: Boolean,
    val targetTempC: Int,
    val calibrating: Boolean,
    val onCurveChange: (FanCurve) -> Unit,
    val onResponseStepChange: (Int) -> Unit,
    val onBiasChange: (Int) -> Unit,
    val onSmartToggle: (Boolean) -> Unit,
    val onTargetTempChange: (Int) -> Unit,
    val onAutocalibrate: () -> Unit,
)
