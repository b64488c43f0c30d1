package com.dordenia.pulse.ui.v2

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dordenia.pulse.overlay.QuickAccessNav

/** État de la page matériel : ouverture de la sheet et section affichée. */
class DevicePageState {
    var section by mutableIntStateOf(0)
    var sheetOpen by mutableStateOf(false); private set
    internal var sectionCount: Int = 1   // nombre de sections parcourues avec L1/R1 (cf. QuickAccessNav)
    // `returningFromSheet` : la sheet vient d'être fermée. `keyDriven` : la dernière action venait de la manette.
    internal var returningFromSheet = false
    internal var keyDriven = false

    fun openSheet() { keyDriven = false; sheetOpen = true }        // ouverture hors manette
    /**
     * Closing an already closed sheet is a no-op, so returningFromSheet is only raised by a real
     * close.
     */
    fun closeSheet() { if (sheetOpen) { sheetOpen = false; returningFromSheet = true } }
    /** Ferme la sheet et oublie les intentions en cours ; la section est conservée. */
    fun reset() { sheetOpen = false; returningFromSheet = false; keyDriven = false }

    /** Manette : Y ouvre/ferme la sheet, L1/R1 changent de section quand elle est ouverte. Retourne consommé. */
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
