package com.dordenia.pulse.appwatch

import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.RgbMode

/**
 * Decides whether the app watcher should run and which permissions its configured features are missing.
 */
object WatcherActivation {
    /** True when the watcher must be running: a live RGB mode or a managed fan mode is set, or a
     *  foreground-dependent feature is configured and Usage Access is granted. */
    fun shouldRun(
        perAppEnabled: Boolean,
        hasPerAppConfigs: Boolean,
        settings: AppSettings,
        hasUsageAccess: Boolean,
    ): Boolean {
        // Foreground-dependent features count only with Usage Access granted, but a live RGB mode
        // or a managed fan mode runs the watcher without it.
        val needsForeground = needsForeground(perAppEnabled, hasPerAppConfigs, settings)
        val rgbLive = settings.rgbMode != RgbMode.OFF || settings.managedFanMode != null
        // && binds tighter than ||, so this reads rgbLive || (needsForeground && hasUsageAccess).
        return rgbLive || needsForeground && hasUsageAccess
    }

    /** True when a feature that needs the foreground app identity is configured. */
    fun needsForeground(perAppEnabled: Boolean, hasPerAppConfigs: Boolean, settings: AppSettings): Boolean =
        perAppEnabled ||
            hasPerAppConfigs ||
            settings.autoTdpDefaultEnabled ||
            settings.overlayEnabled ||
            settings.quickAccessEnabled

    /** True when a foreground-dependent feature is configured but Usage Access is not granted. */
    fun usageAccessMissing(
        perAppEnabled: Boolean,
        hasPerAppConfigs: Boolean,
        settings: AppSettings,
        hasUsageAccess: Boolean,
    ): Boolean =
        !hasUsageAccess && needsForeground(perAppEnabled, hasPerAppConfigs, settings)

    /**
     * Both the overlay and quick access need draw-over-apps permission; without either feature
     * set, a missing permission is not reported.
     */
    fun overlayPermissionMissing(settings: AppSettings, canDrawOverlays: Boolean): Boolean =
        !canDrawOverlays && (settings.overlayEnabled || settings.quickAccessEnabled)
}
