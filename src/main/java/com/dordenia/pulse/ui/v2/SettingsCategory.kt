package com.dordenia.pulse.ui.v2

/**
 * Settings categories picked from the vertical rail; the panel renders just the
 * selected one, with its title and a short blurb.
 */
enum class SettingsCategory(val title: String, val blurb: String) {
    /**
     * The title heads the panel and the blurb sits under it; order here is the rail order.
     */
    GENERAL("General", "The master switch, startup, sleep and the Quick Settings tile."),
    PROFILES("Profiles", "Per-game profiles and your saved clock setups."),
    OVERLAY("Overlay & Quick Access", "Live stats over your games, and the in-game Quick Access bar."),
    APPEARANCE("Appearance", "Theme and joystick lighting."),
    DIAGNOSTICS("Diagnostics & About", "Logs for reporting a problem, the version and supported devices."),
}
