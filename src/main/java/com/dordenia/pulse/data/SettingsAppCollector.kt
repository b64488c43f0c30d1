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

class SettingsAppCollector(
    private val downstream: FlowCollector<AppSettings>,
    private val storage: SettingsStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        // Each missing key falls back to a fixed default, so a fresh install still emits a
        // complete AppSettings; an unparsable stored value also falls back when its parser returns
        // null.
        val themeId = preferences[storage.themeIdKey]?.let(storage::parseThemeId) ?: PulseThemeId.SIGNAL
        val colorSource = preferences[storage.colorSourceKey]?.let(storage::parseColorSource) ?: AppColorSource.SYSTEM
        // Packed ARGB literal; toInt() is needed because 0xFF3F51B5 exceeds Int.MAX_VALUE and is a
        // Long until converted.
        val accentColor = preferences[storage.accentColorKey] ?: 0xFF3F51B5.toInt()
        val behavior = preferences[storage.tileTapBehaviorKey]?.let(storage::parseBehavior) ?: TileInteractionBehavior.SHOW_DIALOG
        val pulseEnabled = preferences[storage.pulseEnabledKey] ?: true
        val applyLastProfileOnBoot = preferences[storage.applyLastProfileOnBootKey] ?: false
        val detailedLogging = preferences[storage.detailedLoggingKey] ?: false
        val sleepProfileEnabled = preferences[storage.sleepProfileEnabledKey] ?: false
        // No default here: an absent key stays null in AppSettings.
        val sleepProfileId = preferences[storage.sleepProfileIdKey]
        val quickSettingsTilePromptShown = preferences[storage.quickSettingsTilePromptShownKey] ?: false
        val quickSettingsTileAdded = preferences[storage.quickSettingsTileAddedKey] ?: false
        val batteryOptPromptShown = preferences[storage.batteryOptPromptShownKey] ?: false
        val dualRefreshGlobalsMigrated = preferences[storage.dualRefreshGlobalsMigratedKey] ?: false
        val powerTargetEnabled = preferences[storage.powerTargetEnabledKey] ?: false
        // Percent defaults: 100 for the power target, 0 for the GPU and CPU floors.
        val powerTargetPercent = preferences[storage.powerTargetPercentKey] ?: 100
        val powerTargetCpuOnly = preferences[storage.powerTargetCpuOnlyKey] ?: false
        val gpuLocked = preferences[storage.gpuLockedKey] ?: false
        val gpuFloorPercent = preferences[storage.gpuFloorPercentKey] ?: 0
        val cpuFloorPercent = preferences[storage.cpuFloorPercentKey] ?: 0
        val managedFanMode = preferences[storage.managedFanModeKey]
        // Defaults to the literal tier name "Custom" when nothing is stored.
        val activeTier = preferences[storage.activeTierKey] ?: "Custom"
        val primeCoreBoost = preferences[storage.primeCoreBoostKey] ?: false
        val learnedPeak = preferences[storage.learnedPeakKey] ?: 0f
        val autoTdpDefault = preferences[storage.autoTdpDefaultKey] ?: false
        val autoTdpFpsTarget = preferences[storage.autoTdpFpsTargetKey] ?: 60
        val autoTdpAggressivePark = preferences[storage.autoTdpAggressiveParkKey] ?: true
        val autoTdpBias = preferences[storage.autoTdpBiasKey]?.let(storage::parseAutoTdpBias) ?: AutoTdpBias.EFFICIENT

        val overlayEnabled = preferences[storage.overlayEnabledKey] ?: false
        val overlayProfiledOnly = preferences[storage.overlayProfiledOnlyKey] ?: false
        val quickAccessEnabled = preferences[storage.quickAccessEnabledKey] ?: false
        val quickAccessShowHandle = preferences[storage.quickAccessShowHandleKey] ?: true
        val quickAccessCombo = preferences[storage.quickAccessComboKey]
        val quickAccessPerGameScope = preferences[storage.quickAccessPerGameScopeKey] ?: true
        // sem lista de elementos gravada, usa os elementos do preset salvo
        val legacyPreset = preferences[storage.overlayPresetKey]
            ?.let(storage::parseOverlayPreset)
            ?: OverlayPreset.COMPACT
        // A stored element list always wins over the preset's elements, even when a preset is also
        // stored.
        val overlayElements = preferences[storage.overlayElementsKey]
            ?.let(storage::parseOverlayElements)
            ?: legacyPreset.elements
        val overlayOpacity = preferences[storage.overlayOpacityKey] ?: 90
        // Stored scales are clamped by OverlayScale.clamp before use; the default is 100.
        val overlayScaleDetailed = OverlayScale.clamp(preferences[storage.overlayScaleDetailedKey] ?: 100)
        val overlayScaleFull = OverlayScale.clamp(preferences[storage.overlayScaleFullKey] ?: 100)
        val overlayPosX = preferences[storage.overlayPosXKey] ?: 24
        val overlayPosY = preferences[storage.overlayPosYKey] ?: 48

        val rgbMode = preferences[storage.rgbModeKey]?.let(storage::parseRgbMode) ?: RgbMode.OFF
        val rgbManualTarget = preferences[storage.rgbManualTargetKey]?.let(storage::parseRgbStick) ?: RgbStick.BOTH
        val rgbManualLeftColor = preferences[storage.rgbManualLeftColorKey] ?: 0xFF3F6BFF.toInt()
        val rgbManualLeftBrightness = preferences[storage.rgbManualLeftBrightnessKey] ?: 1f
        val rgbManualRightColor = preferences[storage.rgbManualRightColorKey] ?: 0xFF3F6BFF.toInt()
        val rgbManualRightBrightness = preferences[storage.rgbManualRightBrightnessKey] ?: 1f

        // FanCurve.parse receives the raw value, possibly null, and itself decides the absent-key
        // result.
        val fanCurve = FanCurve.parse(preferences[storage.fanCurveKey])
        val fanResponse = preferences[storage.fanResponseKey] ?: 10
        val fanBias = preferences[storage.fanBiasKey] ?: 0
        val fanSmart = preferences[storage.fanSmartKey] ?: true
        val fanTargetTemp = preferences[storage.fanTargetTempKey] ?: 78

        // Exactly one AppSettings is emitted per Preferences snapshot, suspending until downstream
        // accepts it.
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
