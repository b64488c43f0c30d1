package com.dordenia.pulse.appwatch

/**
 * Pure decisions about which package/activity owns the foreground, free of Android/root calls.
 */
object ForegroundClassifier {

    /** Main display id. Foreground/per-app resolution only ever considers this display. */
    const val MAIN_DISPLAY_ID = 0

    /**
     * Shell command returning the top-resumed activity line for the MAIN display only (`Display #0`).
     * The `sed` range stops at the next `Display #N` section so windows on other displays are ignored.
     */
    const val MAIN_DISPLAY_TOP_CMD: String =
        "dumpsys activity activities 2>/dev/null | sed -n '/^Display #0/,/^Display #[1-9]/p' | grep -m1 topResumedActivity"

    /**
     * Compared by exact string, so renaming or moving the activity class silently stops this
     * match.
     */
    private const val TILE_PANEL_ACTIVITY = "com.dordenia.pulse.TileControlActivity"

    /**
     * Parses `topResumedActivity=ActivityRecord{<hash> u0 com.pkg/.Activity t123}` → package.
     * Null when the line is absent or doesn't match.
     */
    private val TOP_RESUMED =
        Regex("""topResumedActivity=ActivityRecord\{\S+ u\d+ ([^/\s}]+)/""")

    /**
     * A null line means the command printed nothing; any line without a matching ActivityRecord
     * also yields null rather than throwing.
     */
    fun parseTopResumedPackage(line: String?): String? =
        if (line == null) null else TOP_RESUMED.find(line)?.groupValues?.get(1)

    /**
     * Packages that are skipped entirely when resolving the foreground app: Pulse itself, System UI,
     * settings packages, home packages (unless home is the game environment), input methods, and
     * packages without a launcher entry.
     */
    fun isNeutralPackage(
        pkg: String,
        selfPackage: String,
        systemUiPackages: Set<String>,
        homePackages: Set<String>,
        imePackages: Set<String>,
        hasLauncherEntry: Boolean = true,
        homeIsGameEnvironment: Boolean = false,
    ): Boolean =
        pkg == selfPackage ||
            pkg in systemUiPackages ||
            isSettingsPackage(pkg) ||
            pkg in homePackages && !homeIsGameEnvironment ||
            pkg in imePackages ||
            // A package with no LAUNCHER activity is treated as neutral.
            !hasLauncherEntry

    /**
     * Every `com.android.settings*` package and packages ending in `.settings` count as settings.
     */
    fun isSettingsPackage(pkg: String): Boolean =
        pkg.startsWith("com.android.settings") || pkg.endsWith(".settings")

    /**
     * True when the class is a known Secondary Home launcher activity or its name contains
     * `SecondaryHome`. A null or empty class name is never treated as Secondary Home.
     */
    fun isSecondaryHomeActivity(className: String?, knownSecondaryHomeClasses: Set<String>): Boolean {
        // Guards both null and "" so the contains check below only ever sees a real class name.
        if (className.isNullOrEmpty()) return false
        // Matches by exact known name first, then by substring, so an unlisted vendor class
        // containing "SecondaryHome" still counts.
        return className in knownSecondaryHomeClasses || className.contains("SecondaryHome")
    }

    /**
     * Pulse's own Quick Tile panel activity.
     */
    fun isTilePanelActivity(className: String?): Boolean =
        className == TILE_PANEL_ACTIVITY

    /**
     * Whether the foreground's UI is drawn on the main display. `null` means the display couldn't be
     * determined and is treated as covered.
     */
    fun uiCoversForeground(uiDisplayId: Int?): Boolean = uiDisplayId == null || uiDisplayId == MAIN_DISPLAY_ID
}
