package com.dordenia.pulse.overlay

/** One CPU cluster's cap on the readout row, with its frequency when known. */
data class ClusterReadout(
    val capPercent: Int,
    val mhz: Int? = null,
)
