package com.dordenia.pulse.model

/** The app colour source. */
enum class AppColorSource {
    /** Follow the system theme. */
    SYSTEM,
    /** A user-picked accent. */
    CUSTOM_ACCENT,
}
