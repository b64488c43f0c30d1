package com.dordenia.pulse.model

/**
 * Curated state-predicate flags (cap-stomp, fan-strand, root-fail, combo-wedge,
 * restore-miss, efficiency regression) with their evidence strings, computed from
 * the [DiagnosticsSnapshot].
 */
data class DiagLive(
    val capStomp: Boolean = false,
    val capStompEvidence: String = "",
    val fanStrand: Boolean = false,
    val fanStrandEvidence: String = "",
    val rootFail: Boolean = false,
    val rootFailCount: Int = 0,
    val comboWedge: Boolean = false,
    val restoreMiss: Boolean = false,
    val restoreMissEvidence: String = "",
    val efficiencyReg: Boolean = false,
    val efficiencyRegEvidence: String = "",
)
