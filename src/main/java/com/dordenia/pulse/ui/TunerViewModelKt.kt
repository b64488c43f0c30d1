@file:JvmName("TunerViewModelKt")

package com.dordenia.pulse.ui

/** Tier truth settle window, in milliseconds. */
private const val TIER_TRUTH_SETTLE_MS = 2500L
