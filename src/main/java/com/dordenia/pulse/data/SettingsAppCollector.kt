/*
 * Turns each DataStore Preferences snapshot into one complete AppSettings value. Each setting is
 * read through its key on SettingsStorage. Stored strings for enum-like settings go through the
 * storage's parse functions. Any key that is absent falls back to a fixed default written inline
 * here. SettingsAppFlow builds a fresh collector for every collect call, and the collector keeps
 * nothing between snapshots, so each snapshot produces exactly one downstream emission.
 */
package com.dordenia.pulse.data

import androidx.datastore.preferences.core.Preferences
import com.dordenia.pulse.model.AppColorSource
import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.AutoTdpBias
import com.dordenia.pulse.model.FanCurve
import com.dordenia.pulse.model.OverlayPreset
import com.dordenia.pulse.model.OverlayScale
import com.dordenia.pulse.model.PulseThemeId
import com.dordenia.pulse.model.RgbMode
import com.dordenia.pulse.model.RgbStick
import com.dordenia.pulse.model.TileInteractionBehavior
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts a FlowCollector of AppSettings into a collector of Preferences. It keeps only its two
 * constructor references, so the output for a snapshot never depends on an earlier one.
 */
class SettingsAppCollector(
    private val downstream: FlowCollector<AppSettings>,
    private val storage: SettingsStorage,
) : FlowCollector<Preferences> {
    /**
     * Every field is resolved before the single emit, so downstream never sees a half-built
     * AppSettings. For example, an empty Preferences yields theme SIGNAL, opacity 90, position
     * 24,48 and fan target 78.
     */
    override suspend fun emit(value: Preferences) {
        // The parser runs only when the key is present. SIGNAL applies both when the key is
        // missing and when the parser returns null.
        val themeId = value[storage.themeIdKey]?.let(storage::parseThemeId) ?: PulseThemeId.SIGNAL
        val colorSource = value[storage.colorSourceKey]?.let(storage::parseColorSource) ?: AppColorSource.SYSTEM
        // The hex literal is outside Int range, so Kotlin types it as Long, and toInt() keeps the
        // same 32-bit ARGB pattern.
        val accentColor = value[storage.accentColorKey] ?: 0xFF3F51B5.toInt()
        val behavior = value[storage.tileTapBehaviorKey]?.let(storage::parseBehavior) ?: TileInteractionBehavior.SHOW_DIALOG
        // Unlike most flags here, this one defaults to true, as do aggressive park, the quick
        // access handle, the per-game scope and smart fan mode.
        val pulseEnabled = value[storage.pulseEnabledKey] ?: true
        val applyLastProfileOnBoot = value[storage.applyLastProfileOnBootKey] ?: false
        val detailedLogging = value[storage.detailedLoggingKey] ?: false
        val sleepProfileEnabled = value[storage.sleepProfileEnabledKey] ?: false
        // This has no default, so it stays null when unset even if sleepProfileEnabled is true.
        val sleepProfileId = value[storage.sleepProfileIdKey]
        val quickSettingsTilePromptShown = value[storage.quickSettingsTilePromptShownKey] ?: false
        val quickSettingsTileAdded = value[storage.quickSettingsTileAddedKey] ?: false
        val batteryOptPromptShown = value[storage.batteryOptPromptShownKey] ?: false
        val dualRefreshGlobalsMigrated = value[storage.dualRefreshGlobalsMigratedKey] ?: false
        val powerTargetEnabled = value[storage.powerTargetEnabledKey] ?: false
        // The percentages and targets here are passed on exactly as stored, with no clamping,
        // unlike the overlay scales below.
        val powerTargetPercent = value[storage.powerTargetPercentKey] ?: 100
        val powerTargetCpuOnly = value[storage.powerTargetCpuOnlyKey] ?: false
        val gpuLocked = value[storage.gpuLockedKey] ?: false
        val gpuFloorPercent = value[storage.gpuFloorPercentKey] ?: 0
        val cpuFloorPercent = value[storage.cpuFloorPercentKey] ?: 0
        // This is left null when unset, as are quickAccessCombo and sleepProfileId.
        val managedFanMode = value[storage.managedFanModeKey]
        val activeTier = value[storage.activeTierKey] ?: "Custom"
        val primeCoreBoost = value[storage.primeCoreBoostKey] ?: false
        val learnedPeak = value[storage.learnedPeakKey] ?: 0f
        val autoTdpDefault = value[storage.autoTdpDefaultKey] ?: false
        val autoTdpFpsTarget = value[storage.autoTdpFpsTargetKey] ?: 60
        val autoTdpAggressivePark = value[storage.autoTdpAggressiveParkKey] ?: true
        val autoTdpBias = value[storage.autoTdpBiasKey]?.let(storage::parseAutoTdpBias) ?: AutoTdpBias.EFFICIENT

        val overlayEnabled = value[storage.overlayEnabledKey] ?: false
        val overlayProfiledOnly = value[storage.overlayProfiledOnlyKey] ?: false
        val quickAccessEnabled = value[storage.quickAccessEnabledKey] ?: false
        val quickAccessShowHandle = value[storage.quickAccessShowHandleKey] ?: true
        val quickAccessCombo = value[storage.quickAccessComboKey]
        val quickAccessPerGameScope = value[storage.quickAccessPerGameScopeKey] ?: true
        // With no element list stored, the saved preset's elements are used.
        val legacyPreset = value[storage.overlayPresetKey]
            ?.let(storage::parseOverlayPreset)
            ?: OverlayPreset.COMPACT
        // Elements and preset are resolved separately. When an element list is stored,
        // legacyPreset is still read and passed on as overlayPreset, so the two fields can
        // describe different element sets.
        val overlayElements = value[storage.overlayElementsKey]
            ?.let(storage::parseOverlayElements)
            ?: legacyPreset.elements
        val overlayOpacity = value[storage.overlayOpacityKey] ?: 90
        // Both the stored value and the default of 100 pass through OverlayScale.clamp, while
        // opacity and position are used unmodified.
        val overlayScaleDetailed = OverlayScale.clamp(value[storage.overlayScaleDetailedKey] ?: 100)
        val overlayScaleFull = OverlayScale.clamp(value[storage.overlayScaleFullKey] ?: 100)
        val overlayPosX = value[storage.overlayPosXKey] ?: 24
        val overlayPosY = value[storage.overlayPosYKey] ?: 48

        val rgbMode = value[storage.rgbModeKey]?.let(storage::parseRgbMode) ?: RgbMode.OFF
        val rgbManualTarget = value[storage.rgbManualTargetKey]?.let(storage::parseRgbStick) ?: RgbStick.BOTH
        // Both sticks share the same default color, and both brightnesses default to 1f.
        val rgbManualLeftColor = value[storage.rgbManualLeftColorKey] ?: 0xFF3F6BFF.toInt()
        val rgbManualLeftBrightness = value[storage.rgbManualLeftBrightnessKey] ?: 1f
        val rgbManualRightColor = value[storage.rgbManualRightColorKey] ?: 0xFF3F6BFF.toInt()
        val rgbManualRightBrightness = value[storage.rgbManualRightBrightnessKey] ?: 1f

        // The raw, possibly null string goes straight to FanCurve.parse, so the curve used when
        // nothing is stored is decided by FanCurve, not here.
        val fanCurve = FanCurve.parse(value[storage.fanCurveKey])
        val fanResponse = value[storage.fanResponseKey] ?: 10
        val fanBias = value[storage.fanBiasKey] ?: 0
        val fanSmart = value[storage.fanSmartKey] ?: true
        val fanTargetTemp = value[storage.fanTargetTempKey] ?: 78

        // The emit suspends until the downstream collector returns, so no further snapshot is
        // handled in the meantime. No de-duplication is done, so an identical snapshot still
        // produces a new, equal AppSettings.
        downstream.emit(
            AppSettings(
            themeId = themeId,
            colorSource = colorSource,
            accentColorArgb = accentColor,
            tileTapBehavior = behavior,
            pulseEnabled = pulseEnabled,
            applyLastProfileOnBoot = applyLastProfileOnBoot,
            detailedLogging = detailedLogging,
            sleepProfileEnabled = sleepProfileEnabled,
            sleepProfileId = sleepProfileId,
            quickSettingsTilePromptShown = quickSettingsTilePromptShown,
            quickSettingsTileAdded = quickSettingsTileAdded,
            batteryOptPromptShown = batteryOptPromptShown,
            dualRefreshGlobalsMigrated = dualRefreshGlobalsMigrated,
            powerTargetEnabled = powerTargetEnabled,
            powerTargetPercent = powerTargetPercent,
            powerTargetCpuOnly = powerTargetCpuOnly,
            gpuLocked = gpuLocked,
            gpuFloorPercent = gpuFloorPercent,
            cpuFloorPercent = cpuFloorPercent,
            managedFanMode = managedFanMode,
            activeTierLabel = activeTier,
            primeCoreBoostLimited = primeCoreBoost,
            learnedPeakPowerWatts = learnedPeak,
            autoTdpDefaultEnabled = autoTdpDefault,
            autoTdpFpsTarget = autoTdpFpsTarget,
            autoTdpAggressivePark = autoTdpAggressivePark,
            autoTdpBias = autoTdpBias,
            overlayEnabled = overlayEnabled,
            overlayProfiledOnly = overlayProfiledOnly,
            quickAccessEnabled = quickAccessEnabled,
            quickAccessShowHandle = quickAccessShowHandle,
            quickAccessCombo = quickAccessCombo,
            quickAccessPerGameScope = quickAccessPerGameScope,
            overlayPreset = legacyPreset,
            overlayOpacity = overlayOpacity,
            overlayScaleDetailed = overlayScaleDetailed,
            overlayScaleFull = overlayScaleFull,
            overlayPosX = overlayPosX,
            overlayPosY = overlayPosY,
            overlayElements = overlayElements,
            fanCurve = fanCurve,
            fanResponseSpeed = fanResponse,
            fanBiasCelsius = fanBias,
            fanSmartMode = fanSmart,
            fanTargetTempCelsius = fanTargetTemp,
            rgbMode = rgbMode,
            rgbManualTarget = rgbManualTarget,
            rgbManualLeftColorArgb = rgbManualLeftColor,
            rgbManualLeftBrightness = rgbManualLeftBrightness,
            rgbManualRightColorArgb = rgbManualRightColor,
            rgbManualRightBrightness = rgbManualRightBrightness
        ),
        )
    }
}
