/*
 * Watches for the given key set through a root-run script and toggles quick access on each
 * detection.
 */
package com.dordenia.pulse.appwatch

import com.dordenia.pulse.data.InputComboWatcher
import com.dordenia.pulse.root.RootSupport

internal suspend fun ForegroundAppMonitorService.ensureComboWatcher(keys: Set<String>) {
    InputComboWatcher(
        reader = { script -> RootSupport.runGeneratedScript(this, "qa_combo_producer.sh", script) },
        isEnabled = { qaComboActionAllowed },
    ).detect(keys) {
        // Rechecked when fired, so clearing the flag mid-watch blocks the toggle.
        if (qaComboActionAllowed) {
            quickAccess.toggle()
        }
    }
}
