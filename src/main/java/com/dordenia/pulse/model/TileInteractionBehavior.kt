/*
 * Names the three tile tap settings that TilePlan.tap turns into actions.
 */
package com.dordenia.pulse.model

/**
 * CYCLE_PROFILES also puts the mode on the tile face's first line.
 */
enum class TileInteractionBehavior { SHOW_DIALOG, CYCLE_PROFILES, OPEN_APP }
