/*
 * Two fixed sets of rail spacing measurements, a looser one and a tighter one.
 */
package com.dordenia.pulse.ui.v2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal enum class RailSpacing(
    val edge: Dp,
    val mark: Dp,
    val afterMark: Dp,
    val gap: Dp,
    val itemPad: Dp,
) {
    BOARD(edge = 16.dp, mark = 56.dp, afterMark = 22.dp, gap = 10.dp, itemPad = 12.dp),
    /**
     * Each value here is smaller than BOARD's.
     */
    COMPACT(edge = 10.dp, mark = 46.dp, afterMark = 12.dp, gap = 4.dp, itemPad = 9.dp),
}
