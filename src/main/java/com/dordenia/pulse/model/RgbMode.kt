/*
 * Enumerates four modes, each carrying a readable label string.
 */
package com.dordenia.pulse.model

enum class RgbMode(val label: String) {
    OFF("Off"),
    BATTERY("Battery"),
    HEAT("Heat"),
    MANUAL("Manual")
}
