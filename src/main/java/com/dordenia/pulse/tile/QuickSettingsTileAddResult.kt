/*
 * Outcomes of asking the system to add the quick settings tile.
 */
package com.dordenia.pulse.tile

enum class QuickSettingsTileAddResult {
    ADDED,
    ALREADY_ADDED,
    NOT_ADDED,
    UNAVAILABLE,
    ERROR,
}
