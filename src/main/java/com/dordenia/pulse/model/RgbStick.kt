/*
 * Enumerates three stick choices, each carrying a readable label string.
 */
package com.dordenia.pulse.model

enum class RgbStick(val label: String) {
    LEFT("Left"),
    RIGHT("Right"),
    BOTH("Both")
}
