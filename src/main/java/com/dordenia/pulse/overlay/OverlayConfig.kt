package com.dordenia.pulse.overlay

import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.OverlayElement
import com.dordenia.pulse.model.OverlayPreset
import com.dordenia.pulse.model.OverlayScale

/**
 * The overlay's presentation settings, pushed to the running overlay on change
 * (see [OverlayConfigSync]).
 */
data class OverlayConfig(
    val preset: OverlayPreset = OverlayPreset.COMPACT,
    val opacityPercent: Int = 90,
    val locked: Boolean = true,
    /** The shown elements. */
    val elements: Set<OverlayElement> = OverlayPreset.COMPACT.elements,
    /** The user's per-preset sizes. */
    val scaleDetailed: Int = 100,
    val scaleFull: Int = 100,
) {
    /** The size for the current [preset]. */
    val scalePercent: Int get() = OverlayScale.of(preset, scaleDetailed, scaleFull)

    /**
     * The lock state is passed in separately because it is not read from the settings here.
     */
    companion object {
        // Positional arguments follow the constructor order, so reordering the constructor's
        // fields would silently swap opacity, sizes or elements.
        fun fromSettings(settings: AppSettings, locked: Boolean) = OverlayConfig(
            settings.overlayPreset, settings.overlayOpacity, locked,
            settings.overlayElements,
            settings.overlayScaleDetailed, settings.overlayScaleFull,
        )
    }
}
