package com.dordenia.pulse.data

import com.dordenia.pulse.model.FanHardware
import com.dordenia.pulse.root.RootSupport
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The fan mode: a vendor mode written to the system setting [FanHardware.modeKey] where the device
 * has vendor modes, else Auto (4) or Custom (6) on the pwm-fan, where Custom is PULSE's own curve.
 */
class FanController {
    private val hardware = FanHardware.current

    /** Writes [mode] (normalized for the hardware); false when the write did not take. */
    suspend fun setMode(mode: Int): Boolean = withContext(Dispatchers.IO) {
        val m = hardware.normalizeMode(mode)
        val key = hardware.modeKey
        if (key != null) {
            RootSupport.runRootCommand("settings put system $key $m")
            // Success is judged by reading the setting back, not by the write's result.
            readMode() == m
        } else {
            // With no settings key, the mode lives only in this process. It is shared by every
            // instance and starts at Auto (4) again after a restart.
            storedAyaneoMode = m
            true
        }
    }

    /** The mode in force, or null when unreadable. */
    suspend fun readMode(): Int? = withContext(Dispatchers.IO) {
        val key = hardware.modeKey ?: return@withContext storedAyaneoMode
        RootSupport.runRootCommand("settings get system $key")?.trim()?.toIntOrNull()
    }

    companion object {
        /** The duty node of the default (AYN) fan. */
        const val FAN_DUTY_PATH = "/sys/class/gpio5_pwm2/duty"

        /** On AYANEO the mode lives only in PULSE: Auto until Custom is picked. */
        @Volatile private var storedAyaneoMode = 4

        /** Whether this device exposes a duty node PULSE can drive. */
        fun customFanAvailable(): Boolean = runCatching { File(FanHardware.current.dutyPath).exists() }.getOrDefault(false)
    }
}
