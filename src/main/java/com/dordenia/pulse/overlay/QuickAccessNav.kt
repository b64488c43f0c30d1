package com.dordenia.pulse.overlay

// Pure D-pad navigation logic for the QuickAccess picker, free of Android
// types: every decision about where focus moves lives here.
object QuickAccessNav {

    // Tabs wrap at the ends in either direction, never stopping at a boundary.
    fun moveTab(tabIndex: Int, delta: Int, tabCount: Int): Int {
        if (tabCount <= 0) return 0
        // Kotlin's % keeps the sign of the dividend, so adding tabCount before the second modulo
        // maps negatives into range: tab 0, delta -1, count 4 gives ((-1 % 4) + 4) % 4 = 3.
        return (((tabIndex + delta) % tabCount) + tabCount) % tabCount
    }

    // Items clamp at the ends.
    fun moveItem(item: Int, delta: Int, itemCount: Int): Int {
        // An empty list yields 0, not -1, so callers always receive a non-negative index.
        if (itemCount <= 0) return 0
        return (item + delta).coerceIn(0, itemCount - 1)
    }

    // Keeps an item index inside the current item range; 0 when there are no items.
    fun clampItem(item: Int, itemCount: Int): Int {
        if (itemCount <= 0) return 0
        return item.coerceIn(0, itemCount - 1)
    }
}
