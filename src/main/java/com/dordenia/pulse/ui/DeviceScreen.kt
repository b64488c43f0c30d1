package com.dordenia.pulse.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordenia.pulse.model.DeviceSpecs
import com.dordenia.pulse.ui.theme.LocalPulseStyle
import com.dordenia.pulse.ui.v2.DevicePageState
import com.dordenia.pulse.ui.v2.DeviceReadingsCache
import com.dordenia.pulse.ui.v2.HealthBarColor
import com.dordenia.pulse.ui.v2.LiveTelemetry
import com.dordenia.pulse.ui.v2.PCard
import com.dordenia.pulse.ui.v2.PSegmented
import com.dordenia.pulse.ui.v2.Placeholder
import com.dordenia.pulse.ui.v2.ScreenTitle
import com.dordenia.pulse.ui.v2.Seg
import com.dordenia.pulse.ui.v2.Tile
import com.dordenia.pulse.ui.v2.bodyStyle
import com.dordenia.pulse.ui.v2.drawTicks
import com.dordenia.pulse.ui.v2.formatMinutes
import com.dordenia.pulse.ui.v2.liveReadingsLoop
import com.dordenia.pulse.ui.v2.metaStyle
import com.dordenia.pulse.ui.v2.padScroll

/**
 * The Device page: the device's name and summary, a tile each for battery, storage, charging,
 * display and cooling with the live readings, and the full report by section (Y opens it, L1/R1
 * step through its sections).
 */
@Composable
fun DeviceScreen(
    state: DevicePageState,
    readFixed: suspend () -> DeviceSpecs.Fixed,
    readLive: suspend (Int) -> DeviceSpecs.Live,
    telemetry: LiveTelemetry,
) {
    val s = LocalPulseStyle.current
    // Starts from the process-wide cache, so coming back to the page skips reading the fixed specs
    // again.
    val fixed = remember { mutableStateOf(DeviceReadingsCache.fixed) }
    // Read only when the cache is empty, then kept for later visits.
    LaunchedEffect(Unit) { if (fixed.value == null) fixed.value = readFixed().also { DeviceReadingsCache.fixed = it } }
    // Until the fixed specs arrive, only the placeholder is shown.
    val spec = fixed.value ?: return Placeholder("Reading the device…")
    val live = remember { mutableStateOf<DeviceSpecs.Live?>(null) }
    // The loop restarts when the display count changes. At least 1, so a device reporting no
    // displays still polls one.
    LaunchedEffect(spec.displays.size) { liveReadingsLoop(readLive, spec.displays.size.coerceAtLeast(1), live) }
    // The report is rebuilt only when the spec changes.
    val report = remember(spec) { DeviceSpecs.report(spec) }
    // Set on every composition, so L1/R1 stepping always knows how many sections there are.
    state.sectionCount = report.sections.size
    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxSize().padScroll(scroll).verticalScroll(scroll).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenTitle(report.deviceName, report.summary)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Tile.entries.forEach { tile -> TileCard(tile, tileText(tile, report, spec, live.value, telemetry)) }
        }
        // Tapping the card toggles the report just as Y does.
        PCard(Modifier.fillMaxWidth().clickable(role = Role.Button) { if (state.sheetOpen) state.closeSheet() else state.openSheet() }) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(if (state.sheetOpen) "Full report" else "Full report (Y)", style = bodyStyle(15.sp))
                // With no sections the open report shows only its title.
                if (state.sheetOpen && report.sections.isNotEmpty()) {
                    // A stale index is clamped: section 5 with three sections shows the last one.
                    // The emptiness check above keeps coerceIn from getting an empty range.
                    val section = report.sections[state.section.coerceIn(0, report.sections.lastIndex)]
                    PSegmented(report.sections.map { Seg(it.name) }, report.sections.indexOf(section), { state.section = it }, compact = true)
                    section.rows.forEach { row ->
                        Row {
                            Text(row.label, style = metaStyle(13.sp), modifier = Modifier.width(140.dp))
                            // A row with no value shows a dash.
                            Text(row.value ?: "—", style = bodyStyle(13.sp))
                        }
                    }
                }
            }
        }
    }
}

private fun tileText(tile: Tile, report: DeviceSpecs.Report, spec: DeviceSpecs.Fixed, live: DeviceSpecs.Live?, t: LiveTelemetry): Pair<String, Float?> = when (tile) {
    Tile.BATTERY -> {
        // The bar is battery health: 87 % gives 0.87. No battery report gives no bar.
        val b = report.battery
        "Battery ${t.snap.batteryPercent?.let { "$it %" } ?: "—"}" +
            (b?.let { " · health ${it.percent.toInt()} %" } ?: "") +
            (t.minutesLeft?.let { " · ${formatMinutes(it)} left" } ?: "") to b?.percent?.div(100f)
    }
    // Fewer lit steps give a fuller bar: 3 of 10 gives 1 − 0.3 = 0.7.
    Tile.STORAGE -> "Storage ${report.storageLine ?: "—"}" + (report.storage?.let { " · ${it.word}" } ?: "") to
        report.storage?.litSteps?.let { 1f - it / 10f }
    // No live reading yet counts as on battery. Watts show one decimal: 12.345 gives "12.3 W".
    Tile.CHARGING -> (live?.let { DeviceSpecs.charger(it) }?.let { c -> if (c.plugged) "Charging" + (c.watts?.let { " ${"%.1f".format(it)} W" } ?: "") else "On battery" } ?: "On battery") to null
    // Only the first display and its first refresh rate are shown.
    Tile.DISPLAY -> (spec.displays.firstOrNull()?.let { d -> "Display ${DeviceSpecs.resolution(d.widthPx, d.heightPx) ?: ""}" +
        (live?.refreshHz?.firstOrNull()?.let { " · ${it.toInt()} Hz" } ?: "") } ?: "Display —") to null
    // Temperatures and fan speed each drop out when unread.
    Tile.COOLING -> "Cooling" + (t.snap.cpuTempC?.let { " · CPU $it °C" } ?: "") + (t.snap.gpuTempC?.let { " · GPU $it °C" } ?: "") +
        (live?.let { DeviceSpecs.fanPercent(it.fanDuty, it.fanPeriod) }?.let { " · fan $it %" } ?: "") to null
}

@Composable
private fun TileCard(tile: Tile, text: Pair<String, Float?>) {
    val s = LocalPulseStyle.current
    PCard(Modifier.width(230.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(text.first, style = bodyStyle(13.5.sp))
            text.second?.let { f ->
                Canvas(Modifier.fillMaxWidth().height(6.dp)) { drawTicks(f, litColor = HealthBarColor(if (f > 0.8f) s.good else s.warn)) }
            }
        }
    }
}
