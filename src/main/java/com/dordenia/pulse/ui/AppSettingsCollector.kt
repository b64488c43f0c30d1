/*
 * Mirrors persisted app settings into the view model's mutable state fields each time a settings
 * value is emitted. The stored tier label is mapped back to a PowerTier, and every other setting
 * is copied field by field. Each field is written only when its value differs, so an unchanged
 * setting causes no new write.
 */
package com.dordenia.pulse.ui

import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.PowerTier

import kotlinx.coroutines.flow.FlowCollector

internal class AppSettingsCollector(private val model: TunerViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // A label that matches no PowerTier entry falls back to CUSTOM rather than failing.
        val persisted = PowerTier.entries.firstOrNull { it.label == value.activeTierLabel } ?: PowerTier.CUSTOM
        if (model._activeTier.value != persisted) model._activeTier.value = persisted
        // The auto TDP, power target, floor, GPU lock and boost fields below follow the same
        // compare-then-write pattern.
        if (model._autoTdpDefault.value != value.autoTdpDefaultEnabled) model._autoTdpDefault.value = value.autoTdpDefaultEnabled
        if (model._autoTdpFpsTarget.value != value.autoTdpFpsTarget) model._autoTdpFpsTarget.value = value.autoTdpFpsTarget
        if (model._autoTdpBias.value != value.autoTdpBias) model._autoTdpBias.value = value.autoTdpBias
        if (model._autoTdpAggressivePark.value != value.autoTdpAggressivePark) model._autoTdpAggressivePark.value = value.autoTdpAggressivePark
        if (model._powerTargetEnabled.value != value.powerTargetEnabled) model._powerTargetEnabled.value = value.powerTargetEnabled
        if (model._powerTargetPercent.value != value.powerTargetPercent) model._powerTargetPercent.value = value.powerTargetPercent
        if (model._powerTargetCpuOnly.value != value.powerTargetCpuOnly) model._powerTargetCpuOnly.value = value.powerTargetCpuOnly
        if (model._gpuLocked.value != value.gpuLocked) model._gpuLocked.value = value.gpuLocked
        if (model._gpuFloorPercent.value != value.gpuFloorPercent) model._gpuFloorPercent.value = value.gpuFloorPercent
        if (model._cpuFloorPercent.value != value.cpuFloorPercent) model._cpuFloorPercent.value = value.cpuFloorPercent
        if (model._primeCoreBoostLimited.value != value.primeCoreBoostLimited) model._primeCoreBoostLimited.value = value.primeCoreBoostLimited
    }
}
