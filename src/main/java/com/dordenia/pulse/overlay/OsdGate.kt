package com.dordenia.pulse.overlay

/**
 * Decides whether the OSD may be on screen for the given target/foreground state.
 *
 * Kept pure (no Android/context) so the rule can be unit-tested.
 *
 * [foregroundNeutral] blocks the OSD while a neutral app is in the foreground.
 * [unprofiledUnderProfiledOnly] skips a target that has no profile.
 */
object OsdGate {

    /** The gate's verdict plus the first failing condition (null for SHOW), for a diagnostic log. */
    data class Decision(val show: Boolean, val reason: String?) {
        /**
         * A shared instance serves every shown verdict, since it carries no reason.
         */
        companion object { val SHOW = Decision(true, null) }
    }

    /**
     * Whether the overlay may be shown, and if not exactly why. [perAppOverride] is the
     * per-app override for [targetPkg]: `false` forces it off, `null` follows the global
     * switch. It is checked only after the target passes the neutral and enabled checks.
     */
    fun decide(
        targetPkg: String?,
        targetNeutral: Boolean,
        enabled: Boolean,
        hasPermission: Boolean,
        foregroundNeutral: Boolean,
        unprofiledUnderProfiledOnly: Boolean = false,
        perAppOverride: Boolean? = null,
    ): Decision = when {
        // Checks run in order and the first failing one names the reason, so an unset target
        // reports "no-target" even when other checks also fail.
        targetPkg == null -> Decision(false, "no-target")
        targetNeutral -> Decision(false, "neutral-target")
        !enabled -> Decision(false, "toggle-off")
        perAppOverride == false -> Decision(false, "per-app-off")
        // Only a null override lets the profiled-only rule hide the overlay; an explicit true
        // bypasses it.
        perAppOverride == null && unprofiledUnderProfiledOnly -> Decision(false, "no-profile")
        // Permission and foreground come after the user-choice checks, so a disabled overlay
        // reports "toggle-off" rather than "no-permission".
        !hasPermission -> Decision(false, "no-permission")
        foregroundNeutral -> Decision(false, "neutral-foreground")
        else -> Decision.SHOW
    }
}
