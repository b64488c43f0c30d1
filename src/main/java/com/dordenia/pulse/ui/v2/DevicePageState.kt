package com.dordenia.pulse.ui.v2

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dordenia.pulse.overlay.QuickAccessNav

/** State of the device page: whether the sheet is open and which section is shown. */
class DevicePageState {
    var section by mutableIntStateOf(0)
    var sheetOpen by mutableStateOf(false); private set
    internal var sectionCount: Int = 1   // number of sections cycled with L1/R1 (see QuickAccessNav)
    // `returningFromSheet`: the sheet was just closed. `keyDriven`: the last action came from the controller.
    internal var returningFromSheet = false
    internal var keyDriven = false

    fun openSheet() { keyDriven = false; sheetOpen = true }        // opened other than from the controller
    /**
     * Closing an already closed sheet is a no-op, so returningFromSheet is only raised by a real
     * close.
     */
    fun closeSheet() { if (sheetOpen) { sheetOpen = false; returningFromSheet = true } }
    /** Closes the sheet and forgets pending intents; the section is kept. */
    fun reset() { sheetOpen = false; returningFromSheet = false; keyDriven = false }

    /** Controller: Y opens/closes the sheet, L1/R1 change section while it is open. Returns whether the key was consumed. */
    fun onKey(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_BUTTON_Y -> {
            // Unlike openSheet, opening from Y does not clear keyDriven; it is set true just
            // below.
            if (sheetOpen) closeSheet() else sheetOpen = true
            keyDriven = true; true
        }
        KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1 -> {
            // With the sheet closed, L1/R1 return false so the event can reach other handlers.
            if (sheetOpen) {
                val dir = if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) -1 else 1
                // The count is floored at 1 so a zero or negative sectionCount still gives moveTab
                // a valid range.
                section = QuickAccessNav.moveTab(section, dir, sectionCount.coerceAtLeast(1))
                keyDriven = true
                true
            } else false
        }
        else -> false
    }
}
