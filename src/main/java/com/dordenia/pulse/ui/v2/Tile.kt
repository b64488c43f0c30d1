/*
 * Names the five tile kinds; declaration order sets their ordinals.
 */
package com.dordenia.pulse.ui.v2

enum class Tile { BATTERY, STORAGE, CHARGING, DISPLAY, COOLING }
