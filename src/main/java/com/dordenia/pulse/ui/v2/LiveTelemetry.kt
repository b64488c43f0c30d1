package com.dordenia.pulse.ui.v2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.dordenia.pulse.data.TelemetrySnapshot
import com.dordenia.pulse.overlay.TimeLeftTracker
import kotlinx.coroutines.delay

/**
 * Live telemetry state for the Device screen.
 *
 * - [drawHistory] holds the last [HISTORY] battery-draw readings taken while
 *   discharging, oldest first.
 * - [minutesLeft] comes from [TimeLeftTracker], fed the same signals every poll.
 */
@Stable
class LiveTelemetry {
    var snap: TelemetrySnapshot by mutableStateOf(TelemetrySnapshot())
        private set
    val drawHistory = mutableStateListOf<Float>()
    var minutesLeft: Int? by mutableStateOf(null)
        private set

    private val timeLeft = TimeLeftTracker()

    fun record(s: TelemetrySnapshot, dtSec: Float, capacityWh: Float) {
        snap = s
        // A draw reading counts only while discharging; otherwise w is null and the history is
        // left unchanged.
        val w = s.batteryDrawW?.takeIf { s.isDischarging }
        if (w != null) {
            drawHistory.add(w)
            // Trims from the front so the list keeps only the newest HISTORY readings, oldest
            // first; one add means at most one removal.
            while (drawHistory.size > HISTORY) drawHistory.removeAt(0)
        }
        minutesLeft = timeLeft.update(
            drawW = w,
            discharging = s.isDischarging,
            dtSec = dtSec,
            capacityWh = capacityWh.takeIf { it > 0f },
            percent = s.batteryPercent,
        )
    }

    companion object {
        const val POLL_MS = 1500L
        const val HISTORY = 80
    }
}

/**
 * Polls [read] every [LiveTelemetry.POLL_MS] while the lifecycle is at least
 * STARTED and records each snapshot into the returned [LiveTelemetry].
 */
@Composable
fun rememberLiveTelemetry(
    read: suspend () -> TelemetrySnapshot,
    capacityWh: Float,
): LiveTelemetry {
    val live = remember { LiveTelemetry() }
    // Reading through updated state lets a new read or capacity take effect on the next poll
    // without restarting the loop.
    val currentRead by rememberUpdatedState(read)
    val currentCapacity by rememberUpdatedState(capacityWh)
    val owner = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(owner) {
        // The loop is cancelled when the lifecycle drops below STARTED and restarts from scratch
        // on the next start, so no polling runs in the background.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // dtSec is the nominal poll interval (1500 ms gives 1.5 s), not the measured time
                // since the last read, so a slow read still counts as 1.5 s.
                live.record(currentRead(), LiveTelemetry.POLL_MS / 1000f, currentCapacity)
                delay(LiveTelemetry.POLL_MS)
            }
        }
    }
    return live
}

/** The rail's battery reading fed from a live poll. */
@Composable
fun LiveRailBattery(live: LiveTelemetry) {
    RailBattery(
        percent = live.snap.batteryPercent,
        minutesLeft = live.minutesLeft,
        charging = !live.snap.isDischarging,
    )
}
