package com.dordenia.pulse.ui

import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.dordenia.pulse.model.PerAppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

/**
 * How many of [configs] are present on this device right now. Recounted whenever the screen
 * resumes.
 */
@Composable
fun rememberInstalledGames(configs: List<PerAppConfig>): Int {
    val context = LocalContext.current
    val pm = context.packageManager
    // Bumped on every resume so produceState below restarts and recounts, since apps may be
    // installed or removed while the screen is paused.
    val resumeCount = remember { mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) {
        resumeCount.intValue += 1
        onPauseOrDispose { }
    }
    val count by
        produceState(initialValue = 0, configs, resumeCount.intValue) {
            value =
                if (configs.isEmpty()) {
                    0
                } else {
                    // Querying the package manager can be slow, so it runs off the main thread.
                    withContext(Dispatchers.IO) {
                        val listed = InstalledGames.listed(pm)
                        InstalledGames.count(configs, listed::contains)
                    }
                }
        }
    return count
}
