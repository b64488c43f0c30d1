package com.dordenia.pulse.ui.theme

import androidx.compose.ui.geometry.Offset

/** Light and dark grain dot positions cached for the current [key]. */
private class GrainCache {
    /**
     * Zero until the first fill; a key of zero is never treated as filled.
     */
    var key: Long = 0L
    var light: List<Offset> = emptyList()
    var dark: List<Offset> = emptyList()
}
