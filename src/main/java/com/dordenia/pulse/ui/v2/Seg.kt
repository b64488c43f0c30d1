package com.dordenia.pulse.ui.v2

/** A labelled segment in a picker, with an optional sub-label. */
data class Seg(val label: String, val sub: String? = null)
