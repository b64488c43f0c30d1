/*
 * Names seven navigation intents: previous or next tab, four directions, activate.
 */
package com.dordenia.pulse.overlay

enum class QuickAccessNavIntent {
    TAB_PREV, TAB_NEXT, UP, DOWN, LEFT, RIGHT, ACTIVATE
}
