package com.dordenia.pulse.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordenia.pulse.model.FanHardware
import com.dordenia.pulse.ui.v2.FanCurveGraph
import com.dordenia.pulse.ui.v2.GhostButton
import com.dordenia.pulse.ui.v2.PCard
import com.dordenia.pulse.ui.v2.PSegmented
import com.dordenia.pulse.ui.v2.PulseSlider
import com.dordenia.pulse.ui.v2.PulseSwitch
import com.dordenia.pulse.ui.v2.SectionTitle
import com.dordenia.pulse.ui.v2.Seg
import com.dordenia.pulse.ui.v2.bodyStyle
import com.dordenia.pulse.ui.v2.metaStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The fan: its mode and, for Custom, the curve editor, response, bias, Smart, target and calibration. */
@Composable
fun FanSection(mode: Int?, onMode: (Int) -> Unit, fan: FanCurveEditorBindings) {
    // The modes offered come from the current fan hardware.
    val modes = FanHardware.current.modes
    val duty = remember { androidx.compose.runtime.mutableStateOf(0) }
    // Always true, so polling runs for as long as the section is composed; leaving it cancels the
    // LaunchedEffect.
    val open = rememberUpdatedState(true)
    LaunchedEffect(Unit) {
        // Read off the main thread; a failed read shows 0 %.
        pollFanDuty({ withContext(Dispatchers.IO) { readFanDutyPercent() ?: 0 } }, duty, open)
    }
    PCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle("Fan")
            // indexOfFirst gives −1 when mode is null or not among the modes.
            PSegmented(modes.map { Seg(it.label) }, modes.indexOfFirst { it.value == mode }, { onMode(modes[it].value) }, fill = true)
            Text("Duty ${duty.value} %", style = metaStyle(12.sp))
            // The curve editor and the controls below show only in mode 6 and when
            // fanCustomAvailable() is true.
            if (mode == 6 && fanCustomAvailable()) {
                FanCurveGraph(fan.curve, fan.bias, fan.onCurveChange)
                Stepper("Response", fan.responseStep, 1..30, fan.onResponseStepChange)
                Stepper("Bias", fan.bias, -20..20, fan.onBiasChange)
                Row(
                    Modifier.fillMaxWidth().clickable(role = Role.Switch) { fan.onSmartToggle(!fan.smartEnabled) }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Smart", style = bodyStyle(14.sp), modifier = Modifier.weight(1f))
                    // The switch has no handler of its own; the whole row toggles, so there is one
                    // tap path.
                    PulseSwitch(fan.smartEnabled, null)
                }
                // The target is offered only while Smart is on.
                if (fan.smartEnabled) Stepper("Target °C", fan.targetTempC, 60..95, fan.onTargetTempChange)
                // Taps while calibrating are ignored, so a second run never starts over the first.
                GhostButton(if (fan.calibrating) "Calibrating…" else "Auto-calibrate") { if (!fan.calibrating) fan.onAutocalibrate() }
            }
        }
    }
}

@Composable
private fun Stepper(label: String, value: Int, range: IntRange, onCommit: (Int) -> Unit) {
    // Keyed on value, so a new value from outside resets the local slider position.
    var v by remember(value) { mutableFloatStateOf(value.toFloat()) }
    Text("$label · ${v.toInt()}", style = bodyStyle(13.5.sp))
    // The slider drags locally and commits only on release.
    PulseSlider(
        v, { v = it }, range.first.toFloat()..range.last.toFloat(),
        steps = (range.last - range.first - 1).coerceAtLeast(0),
        onValueChangeFinished = { onCommit(v.toInt()) },
    )
}
