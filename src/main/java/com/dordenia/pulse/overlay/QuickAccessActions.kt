package com.dordenia.pulse.overlay

/**
 * Dispatches a quick-access action from the overlay tiles.
 */
interface QuickAccessActions {
    /**
     * Callers pass every tile action here, including ones that are not per-app.
     */
    fun dispatch(action: QuickAccessAction)
}
