package com.dordenia.pulse

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Process
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the system would report, given through Robolectric's shadows: installed games, usage access and usage events. */
object AndroidHost {
    /**
     * Each call returns the Application of the test that is running now, never one kept from an
     * earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Installs a launchable app. */
    fun installGame(pkg: String, label: String) {
        // The label is set as nonLocalizedLabel on the app and on the activity, so loadLabel
        // returns it without looking up any resources.
        val appInfo = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        val resolve = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = appInfo; nonLocalizedLabel = label }
            nonLocalizedLabel = label
        }
        // Registered for ACTION_MAIN with CATEGORY_LAUNCHER, so a query for launchable activities
        // returns the game. installPackage alone only makes the package known.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve)
    }

    /** Usage access as the system records it: MODE_DEFAULT until the user grants it. */
    fun usageAccess(mode: Int) {
        // Keyed by this app's uid and package name, the pair an app-ops check for this app uses.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
    }

    /** [pkg] comes to the front. */
    fun bringToFront(pkg: String) {
        // Stamped with the current time, so a query over a recent window finds the event.
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
    }
}
