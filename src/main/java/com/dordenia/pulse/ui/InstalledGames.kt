package com.dordenia.pulse.ui

import android.content.Intent
import android.content.pm.PackageManager
import com.dordenia.pulse.model.PerAppConfig

/**
 * Launcher queries return one entry per launchable activity, so listed() collects into a set to
 * drop duplicate package names; count() tallies each config, so duplicate configs count twice.
 */
object InstalledGames {
    /**
     * Counts how many of the [configs] are currently installed, probed via
     * the supplied [installed] predicate.
     */
    fun count(configs: List<PerAppConfig>, installed: (String) -> Boolean): Int =
        configs.count { installed(it.packageName) }

    /**
     * Single launcher query returning the set of launchable package names.
     */
    fun listed(pm: PackageManager): Set<String> =
        pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            PackageManager.MATCH_ALL,
        ).mapTo(HashSet()) { it.activityInfo.packageName }
}
