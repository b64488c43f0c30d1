package com.dordenia.pulse.ui

import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.PowerTier

import kotlinx.coroutines.flow.FlowCollector

internal class AppSettingsCollector(private val model: TunerViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(s: AppSettings) {
        // An unknown or removed tier label falls back to CUSTOM instead of failing.
        val persisted = PowerTier.entries.firstOrNull { it.label == s.activeTierLabel } ?: PowerTier.CUSTOM
        // Each field is written only when it differs, so collectors of these flows do not see
        // redundant emissions for unchanged settings.
        if (model._activeTier.value != persisted) model._activeTier.value = persisted
        if (model._autoTdpDefault.value != s.autoTdpDefaultEnabled) model._autoTdpDefault.value = s.autoTdpDefaultEnabled
        if (model._autoTdpFpsTarget.value != s.autoTdpFpsTarget) model._autoTdpFpsTarget.value = s.autoTdpFpsTarget
        if (model._autoTdpBias.value != s.autoTdpBias) model._autoTdpBias.value = s.autoTdpBias
        if (model._autoTdpAggressivePark.value != s.autoTdpAggressivePark) model._autoTdpAggressivePark.value = s.autoTdpAggressivePark
        if (model._powerTargetEnabled.value != s.powerTargetEnabled) model._powerTargetEnabled.value = s.powerTargetEnabled
        if (model._powerTargetPercent.value != s.powerTargetPercent) model._powerTargetPercent.value = s.powerTargetPercent
        if (model._powerTargetCpuOnly.value != s.powerTargetCpuOnly) model._powerTargetCpuOnly.value = s.powerTargetCpuOnly
        if (model._gpuLocked.value != s.gpuLocked) model._gpuLocked.value = s.gpuLocked
        if (model._gpuFloorPercent.value != s.gpuFloorPercent) model._gpuFloorPercent.value = s.gpuFloorPercent
        if (model._cpuFloorPercent.value != s.cpuFloorPercent) model._cpuFloorPercent.value = s.cpuFloorPercent
        if (model._primeCoreBoostLimited.value != s.primeCoreBoostLimited) model._primeCoreBoostLimited.value = s.primeCoreBoostLimited
    }
}
