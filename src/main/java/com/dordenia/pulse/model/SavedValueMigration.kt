package com.dordenia.pulse.model

/**
 * Migrates saved per-app values that are no longer valid.
 *
 * refreshRateHz and FPS targets are persisted per package. When a saved value is not in the list of
 * currently valid options, it is snapped to a valid one.
 *
 * Pure and Android-free: call sites load the raw values and persist only what changed.
 */
object SavedValueMigration {

    /** Migrated configs (only entries whose values actually changed) plus human-readable notes. */
    class Result(
        val changed: List<PerAppConfig>,
        val notes: List<String>,
    )

    /**
     * Map every config whose FPS target or refresh-rate override is no longer in its valid-value
     * list to a valid one. Entries with nothing to fix are omitted from [Result.changed],
     * so callers only write rows that changed.
     */
    fun migrateConfigs(
        configs: List<PerAppConfig>,
        fpsGrid: List<Int>,
        panelRates: List<Int>,
    ): Result {
        val changed = ArrayList<PerAppConfig>()
        val notes = ArrayList<String>()
        for (config in configs) {
            var next = config
            // The FPS fix is applied first and the refresh-rate check reads from next, so one
            // config can collect both changes in a single copy.
            next.fpsTarget?.let { saved ->
                migrateFps(saved, fpsGrid)?.let { snapped ->
                    next = next.copy(fpsTarget = snapped)
                    notes += "${config.packageName} fps $saved→$snapped"
                }
            }
            next.refreshRateHz?.let { saved ->
                if (panelRates.isNotEmpty() && saved !in panelRates) {
                    // A snap that returns null or the same value leaves the rate untouched, so no
                    // note is added and the row is not rewritten.
                    RefreshRatePlan.snapSaved(saved, panelRates)?.takeIf { it != saved }?.let { snapped ->
                        next = next.copy(refreshRateHz = snapped)
                        notes += "${config.packageName} refresh ${saved}Hz→${snapped}Hz"
                    }
                }
            }
            // Data-class equality decides this, so an entry with nothing snapped is omitted and
            // callers write only rows that changed.
            if (next != config) changed += next
        }
        return Result(changed, notes)
    }

    /**
     * A saved FPS target no longer in [fpsGrid], re-resolved via [PerAppConfig.snapFpsTarget].
     * Returns null when nothing needs migrating.
     */
    fun migrateFps(
        saved: Int,
        fpsGrid: List<Int>,
    ): Int? {
        // A non-positive target, an empty grid or a value already on the grid returns null,
        // meaning leave the saved value as is.
        if (saved <= 0 || fpsGrid.isEmpty() || saved in fpsGrid) return null
        return PerAppConfig.snapFpsTarget(saved, fpsGrid)
    }
}
