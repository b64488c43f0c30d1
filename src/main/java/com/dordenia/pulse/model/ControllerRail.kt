package com.dordenia.pulse.model

/**
 * The curve-controller rails, selectable by name.
 */
enum class ControllerRail {
    RAISE_WRITTEN_ONLY,
    LATE_FRAME,
    KNEE_MEMORY,
    RAW_REGRET,
    THERMAL_STANDDOWN,
    LEVEL_STEPS,
    MAIN_FLOOR,
    MAIN_CEILING,
    POWER_TARGET,
    ANDROID_THERMAL,
    THERMAL_BUDGET;

    companion object {
        /** "A,B,C" → the named rails; unknown names are ignored. */
        fun parseList(text: String?): Set<ControllerRail> {
            // Commas, spaces and newlines all separate names, so "A, B" and "A B" parse alike;
            // empty pieces match nothing.
            val names = (text ?: "").split(',', ' ', '\n')
            // Matching is case-insensitive, and duplicates collapse in the set, so "a,A" yields
            // one rail.
            return names.mapNotNull { name -> entries.find { it.name == name.trim().uppercase() } }.toSet()
        }

        /** The stored "A,B,C" form in rail order; "none" when no rail is set. */
        fun label(rails: Set<ControllerRail>): String = entries
            .filter { it in rails }
            .joinToString(",") { it.name }
            .ifEmpty { "none" }
    }
}
