package com.dordenia.pulse.model

/**
 * One domain's cap as [CapBiteCheck] judges it: the percent the controller intends, the max the
 * kernel reads back, and the selectable max the percent is of. [exempt] domains are not checked.
 */
data class PolicyCap(
    val id: Int,
    val exempt: Boolean,
    val actualMaxKhz: Int,
    val intentPercent: Int,
    val selectableMaxKhz: Int,
)
