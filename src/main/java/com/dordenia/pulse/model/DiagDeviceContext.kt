package com.dordenia.pulse.model

/**
 * Device capabilities read by the diag rules.
 */
data class DiagDeviceContext(
    val dualPanel: Boolean,
    val comboEnabled: Boolean,
    val customFanCapable: Boolean,
)
