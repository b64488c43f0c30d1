package com.dordenia.pulse.data

import android.content.Context
import android.os.PowerManager
import android.os.Process
import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.CustomFanGate
import com.dordenia.pulse.model.CustomFanState
import com.dordenia.pulse.model.FanCurveEditing
import com.dordenia.pulse.model.FanHardware
import com.dordenia.pulse.model.ThermalFanFloor
import com.dordenia.pulse.root.RootSupport
import java.io.File

/**
 * The Custom fan mode: each tick turns the SoC temperature into a duty through the stored curve
 * (shifted by the bias; Smart pushes harder above the target temperature), steps towards it by
 * the response speed, and hands it to the root agent ([FanAgentRunner]) that pins it. While the
 * agent does not own the fan, the duty is written directly.
 */
class FanCurveController(context: Context) {
    private val hardware = FanHardware.current
    private val appContext = context.applicationContext
    private val runner = FanAgentRunner(File(appContext.filesDir, "fan").apply { mkdirs() }, Process.myPid(), dutyPath = hardware.dutyPath)
    private var gate = CustomFanState(active = false, idleTicks = 0)
    private var percent: Int? = null

    /** One tick of the loop; returns the duty percent now asked for. */
    fun tick(settings: AppSettings, nowMs: Long): Int? {
        // While the temperature is unreadable, the last percent is returned and nothing is
        // written.
        val temp = readSocTempC() ?: return percent
        val curve = settings.fanCurve.shiftedBy(settings.fanBiasCelsius)
        var target = FanCurveEditing.dutyAt(curve.points, temp)
        if (settings.fanSmartMode && temp > settings.fanTargetTempCelsius) {
            // Smart adds 4 % per degree over the target: with a target of 70 °C, 75 °C adds 20.
            target += (temp - settings.fanTargetTempCelsius) * SMART_PERCENT_PER_C
        }
        val status = appContext.getSystemService(PowerManager::class.java)?.currentThermalStatus ?: 0
        target = ThermalFanFloor.apply(target, status)
        // The gate compares against the curve's first point, which is the lowest duty the curve
        // asks for.
        gate = CustomFanGate.next(gate, temp, target, curve.points.first().percent)
        val want = if (gate.active) target else 0
        // The step is at least 1, so a speed of 0 still moves the duty.
        val step = settings.fanResponseSpeed.coerceAtLeast(1)
        // The first tick jumps straight to the wanted duty. After that the duty moves at most one
        // step per tick: from 40 towards 70 at speed 5, it goes to 45.
        val next = percent?.let { it + (want - it).coerceIn(-step, step) } ?: want
        percent = next
        // A percent becomes a duty against the hardware's period: 45 % of a period of 1000 is 450.
        val duty = hardware.fixedPeriod * next / 100
        runner.arm()
        runner.ensureStarted(nowMs, duty)
        runner.resume(duty, nowMs)
        runner.setDuty(duty, nowMs)
        runner.heartbeat(nowMs)
        runner.poll(nowMs)
        // If the agent has not taken the fan, this tick writes the duty node itself.
        if (!runner.owns) RootSupport.runRootCommand("echo $duty > ${hardware.dutyPath}")
        return next
    }

    /** Screen off: the agent leaves the fan alone until the next [tick] resumes it. */
    fun pause(nowMs: Long) = runner.pause(nowMs)

    /** Hands the fan back: the agent stops pinning. */
    fun stop() {
        runner.stop("custom fan off")
        // Clearing the percent makes the next start jump straight to its target.
        percent = null
        gate = CustomFanState(active = false, idleTicks = 0)
    }

    companion object {
        private const val SMART_PERCENT_PER_C = 4

        fun readDutyFromDevice(): Int? = RootSupport.runRootCommand("cat ${FanHardware.current.dutyPath}")?.trim()?.toIntOrNull()

        fun readPeriodFromDevice(): Int? =
            FanHardware.current.periodPath?.let { RootSupport.runRootCommand("cat $it")?.trim()?.toIntOrNull() }
                ?: FanHardware.current.fixedPeriod

        /** The hottest CPU thermal zone, °C. */
        fun readSocTempC(): Int? =
            File("/sys/class/thermal").listFiles { f -> f.name.startsWith("thermal_zone") }.orEmpty()
                .filter { runCatching { File(it, "type").readText().trim().startsWith("cpu") }.getOrDefault(false) }
                .mapNotNull { runCatching { File(it, "temp").readText().trim().toInt() / 1000 }.getOrNull() }
                .maxOrNull()
    }
}
