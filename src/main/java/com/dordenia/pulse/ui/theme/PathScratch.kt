package com.dordenia.pulse.ui.theme

import androidx.compose.ui.graphics.Path

/**
 * Reusable [Path] buffers, so shapes can be rebuilt without allocating new
 * Paths.
 */
private class PathScratch {
    /** For filled shapes. */
    val fill = Path()
    /** For lines. */
    val line = Path()
    /** For the leaf shape. */
    val leaf = Path()
}
