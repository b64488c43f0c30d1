/*
 * Enumerates six themes, each pairing a display name with a short tagline; SIGNAL's tagline marks
 * it as the default.
 */
package com.dordenia.pulse.model

enum class PulseThemeId(val label: String, val tagline: String) {
    SIGNAL("Signal", "Default — listening to the void"),
    CRIMSON("Crimson", "Embers of a dying star"),
    CYBERPUNK("Cyberpunk", "Neon grid"),
    RONIN("Ronin", "Ink, blade, and autumn"),
    ADASTRA("Ad Astra", "To the stars"),
    ECLIPSE("Eclipse", "Totality")
}
