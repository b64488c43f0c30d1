package com.dordenia.pulse.model

/**
 * Self-test rule severity. SAFETY = the device ran an unverified or unknown-risk
 * cap/fan or failed an action. CORRECTNESS = a broken control/state disagreement
 * with no physical unsafety. EFFICIENCY = wasted effort.
 */
enum class DiagSeverity { SAFETY, CORRECTNESS, EFFICIENCY }
