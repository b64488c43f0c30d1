/*
 * Builds the Tune page from the tuner view model's state flows and turns most controls into calls
 * back into that view model. The page is a scrolling column of cards: power tier and saved setups,
 * per-policy clock sliders, governor and floors, and display settings, followed by the caller's
 * fan content. Settings and the panel's refresh rates come in as parameters, and the master switch
 * reports through onPulseMasterToggle instead of the view model. TunerMessage, PercentSlider and
 * SwitchRow supply the page's status line, floor sliders and toggles.
 */
package com.dordenia.pulse.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dordenia.pulse.data.GovernorController
import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.FloorPlan
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.model.TunerState
import com.dordenia.pulse.ui.theme.LocalPulseStyle
import com.dordenia.pulse.ui.v2.GhostButton
import com.dordenia.pulse.ui.v2.MasterSwitchChip
import com.dordenia.pulse.ui.v2.PCard
import com.dordenia.pulse.ui.v2.PSegmented
import com.dordenia.pulse.ui.v2.PulseSlider
import com.dordenia.pulse.ui.v2.PulseSwitch
import com.dordenia.pulse.ui.v2.ScreenTitle
import com.dordenia.pulse.ui.v2.SectionTitle
import com.dordenia.pulse.ui.v2.Seg
import com.dordenia.pulse.ui.v2.bodyStyle
import com.dordenia.pulse.ui.v2.metaStyle
import com.dordenia.pulse.ui.v2.padScroll

/** The resolution scales offered, percent of the panel. */
private val RESOLUTION_SCALES = listOf(100, 90, 75, 67, 50)

/**
 * The Tune page: the master switch, the power tiers and saved setups, a cap per cluster, the
 * governor, the CPU and GPU floors and GPU lock, the power target and prime limit, the refresh
 * rate and the resolution scale. [fan] is the fan section.
 */
@Composable
fun TuneScreen(
    vm: TunerViewModel,
    settings: AppSettings,
    panelRates: List<Int>,
    onPulseMasterToggle: (Boolean) -> Unit,
    fan: @Composable () -> Unit = {},
) {
    // The theme's style, read for the warning and accent colours below.
    val s = LocalPulseStyle.current
    // Each collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and
    // the page recomposes when any of these values changes.
    val state by vm.state.collectAsStateWithLifecycle()
    val tier by vm.activeTier.collectAsStateWithLifecycle()
    val side by vm.sideControls.collectAsStateWithLifecycle()
    val notApplied by vm.tierNotApplied.collectAsStateWithLifecycle()
    val system by vm.systemControls.collectAsStateWithLifecycle()
    val scale by vm.resolutionScale.collectAsStateWithLifecycle()
    // Remembered so the scroll position survives recomposition.
    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxSize().padScroll(scroll).verticalScroll(scroll).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The title takes the remaining width through weight(1f), so the master switch chip keeps
        // its natural size at the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            ScreenTitle("Tune", vm.repository.socModel(), Modifier.weight(1f))
            MasterSwitchChip(settings.pulseEnabled, onPulseMasterToggle)
        }
        TunerMessage(state)

        PCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionTitle("Power tier")
                // With AutoTDP as the default the index is -1, which matches no segment, so no
                // tier shows as selected; otherwise the active tier's position in
                // PowerTier.entries is highlighted. A tap maps the segment index straight back
                // into PowerTier.entries, so segment order must follow that enum order.
                PSegmented(
                    PowerTier.entries.map { Seg(it.label) },
                    if (settings.autoTdpDefaultEnabled) -1 else PowerTier.entries.indexOf(tier),
                    { vm.applyTier(PowerTier.entries[it]) },
                    fill = true,
                )
                // Shown only while the view model reports the chosen tier as not applied.
                if (notApplied) Text("Preset not applied: the device still runs faster clocks.", style = bodyStyle(12.5.sp, s.warn))
                // The saved setups block, title included, is left out entirely when there are no
                // profiles.
                if (state.profiles.isNotEmpty()) {
                    SectionTitle("Saved setups")
                    // Each profile row is a full-width button that applies that profile, and the
                    // one whose id equals activeProfileId carries the In use mark.
                    state.profiles.forEach { p ->
                        Row(
                            Modifier.fillMaxWidth().clickable(role = Role.Button) { vm.applyProfile(p) }.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(p.name, style = bodyStyle(14.sp), modifier = Modifier.weight(1f))
                            if (p.id == state.activeProfileId) Text("In use", style = metaStyle(12.sp, s.accentBright))
                        }
                    }
                }
            }
        }

        PCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionTitle("Clocks")
                // One label and, where it can move, one slider per policy, in the order
                // state.policies lists them.
                state.policies.forEach { p ->
                    val freqs = p.supportedFrequencies
                    // Without a reported current value the policy's selectable maximum is used for
                    // both the label and the slider position.
                    val current = state.currentValues[p.id] ?: p.selectableMaxFreq
                    val name = if (p.isGpu) "GPU" else "Cluster ${p.id}"
                    // Values are in kHz and shown in MHz by integer division, so 1804800 shows as
                    // 1804 MHz.
                    Text("$name · ${current / 1000} MHz", style = bodyStyle(13.5.sp))
                    // A policy with one or no frequency gets only the label, since a slider needs
                    // two ends.
                    if (freqs.size > 1) {
                        // The slider runs over indices into supportedFrequencies, not over
                        // frequencies. The thumb sits on the first frequency at or above current,
                        // so with [300000, 600000, 900000] and current 700000 it sits at index 2;
                        // if none is at or above current, -1 is coerced to 0. steps is size minus
                        // 2 because Slider counts only the stops between its ends: three
                        // frequencies give one inner stop. A move turns the float back into a
                        // clamped index and passes that frequency to setPolicyValue.
                        PulseSlider(
                            value = freqs.indexOfFirst { it >= current }.coerceAtLeast(0).toFloat(),
                            onValueChange = { vm.setPolicyValue(p, freqs[it.toInt().coerceIn(0, freqs.lastIndex)]) },
                            valueRange = 0f..freqs.lastIndex.toFloat(),
                            steps = (freqs.size - 2).coerceAtLeast(0),
                        )
                    }
                }
                // Moving a slider only calls setPolicyValue; this button is the separate call to
                // applyCurrent.
                GhostButton("Apply clocks") { vm.applyCurrent() }
            }
        }

        PCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionTitle("Governor")
                // The current governor, if known, is mapped to one of GovernorController's
                // options; a null system, a null gov or an unmatched governor gives indexOf -1 and
                // no selected segment.
                val option = system?.gov?.let { GovernorController.optionForGovernor(it) }
                PSegmented(
                    GovernorController.OPTIONS.map { Seg(it.label) },
                    GovernorController.OPTIONS.indexOf(option),
                    { vm.setGovernor(GovernorController.OPTIONS[it]) },
                    fill = true,
                )
                // The slider keeps its own value while dragged and calls setCpuFloorPercent once,
                // on release.
                PercentSlider("CPU floor (all but the prime cluster)", side.cpuFloorPercent, vm::setCpuFloorPercent)
                // The GPU controls need a policy flagged isGpu; the first one found is used, and
                // without one the GPU floor and lock rows are not drawn.
                val gpu = state.policies.firstOrNull { it.isGpu }
                if (gpu != null) {
                    // The label gains the floor in MHz only when FloorPlan.gpuFloorKhz returns a
                    // value for this GPU and percent; on null it stays plain.
                    PercentSlider(
                        "GPU floor" + (FloorPlan.gpuFloorKhz(gpu, side.gpuFloorPercent)?.let { " · ${it / 1000} MHz" } ?: ""),
                        side.gpuFloorPercent, vm::setGpuFloorPercent,
                    )
                    SwitchRow("Lock the GPU at its cap", side.gpuLocked, vm::setGpuLocked)
                }
                // The switch only turns the power target on or off; its percent appears in the
                // label and is not set here.
                SwitchRow("Power target · ${side.powerTargetPercent} %", side.powerTargetEnabled, vm::setPowerTargetEnabled)
                SwitchRow("Limit prime-core boost", side.primeCoreBoostLimited, vm::setPrimeCoreBoostLimited)
            }
        }

        PCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionTitle("Display")
                // No refresh rate row when the panel reports no rates. The selection is the index
                // of system?.rr in panelRates, so a null or unlisted rate leaves every segment
                // unselected.
                if (panelRates.isNotEmpty()) {
                    Text("Refresh rate", style = bodyStyle(13.5.sp))
                    PSegmented(
                        panelRates.map { Seg("$it Hz") },
                        panelRates.indexOf(system?.rr),
                        { vm.setRefreshRate(panelRates[it]) },
                        fill = true,
                    )
                }
                // The resolution scale row appears only once a native value is known. A scale not
                // among RESOLUTION_SCALES, say 80, gives index -1 and no selected segment; a tap
                // sends the chosen percent, such as 75.
                if (system?.native != null) {
                    Text("Resolution scale", style = bodyStyle(13.5.sp))
                    PSegmented(
                        RESOLUTION_SCALES.map { Seg("$it %") },
                        RESOLUTION_SCALES.indexOf(scale),
                        { vm.setResolutionScale(RESOLUTION_SCALES[it]) },
                        fill = true,
                    )
                }
            }
        }
        // The caller's fan section closes the column, inside the same scroll and spacing.
        fan()
    }
}

/** The tuner's error, else its message, as the pages show it. */
@Composable
internal fun TunerMessage(state: TunerState) {
    // The error, when set, wins over the message and is drawn in the hot colour; a message alone
    // uses the dim ink; with neither, nothing is drawn.
    val s = LocalPulseStyle.current
    (state.error ?: state.message)?.let { Text(it, style = bodyStyle(13.sp, if (state.error != null) s.hot else s.inkDim)) }
}

/** A labelled percent slider that commits when let go. Shared by the Tune and Settings pages. */
@Composable
internal fun PercentSlider(label: String, percent: Int, onCommit: (Int) -> Unit, range: IntRange = 0..100, steps: Int = 19) {
    // A local slider value, reseeded whenever the caller passes a different percent, so an outside
    // change moves the thumb while a drag only touches this state.
    var value by remember(percent) { mutableFloatStateOf(percent.toFloat()) }
    // The label follows the drag, not the committed percent.
    Text("$label · ${value.toInt()} %", style = bodyStyle(13.5.sp))
    // With the defaults, 19 steps over 0..100 give 21 stops 5 apart. The commit truncates with
    // toInt, so a snapped 35.0 sends 35, and onCommit runs once per gesture, on release, not on
    // every move.
    PulseSlider(
        value = value,
        onValueChange = { value = it },
        valueRange = range.first.toFloat()..range.last.toFloat(),
        steps = steps,
        onValueChangeFinished = { onCommit(value.toInt()) },
    )
}

/** A labelled switch row; tapping anywhere on it flips the switch. Shared by the Tune and Settings pages. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row, not the switch, is the click target: it sends the inverse of checked and relies on
    // the caller to pass the new state back.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Switch) { onChange(!checked) }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = bodyStyle(14.sp), modifier = Modifier.weight(1f))
        // A null handler makes the switch display-only, so the row is the only tap handler.
        PulseSwitch(checked, null)
    }
}
