package com.dordenia.pulse.model

/** Pure decision logic for the screen-off fan cutoff. */
object SleepFan {
    const val SETTLE_MS = 1_500L
    const val WAKE_LOCK_MS = 4_000L

    enum class Action { SKIP_AWAKE, SKIP_ALREADY_OFF, SKIP_UNREADABLE, SWITCH_OFF }

    /**
     * Screen state wins over any reading; the power state is trimmed because sysfs reads usually
     * end in a newline.
     */
    fun decide(screenOn: Boolean, powerState: String?): Action = when {
        screenOn -> Action.SKIP_AWAKE
        powerState?.trim() == "0" -> Action.SKIP_ALREADY_OFF
        powerState?.trim() == "1" -> Action.SWITCH_OFF
        else -> Action.SKIP_UNREADABLE
    }

    /** Switch the fan off: duty is zeroed first, then the power state is
     *  cleared and read back. */
    fun switchOffCommand(dutyPath: String, statePath: String): String =
        "echo 0 > $dutyPath; echo 0 > $statePath; cat $statePath"

    /**
     * Turns the fan back on by setting only the power state; the duty is not rewritten here.
     */
    fun powerOnCommand(statePath: String): String = "echo 1 > $statePath"
}
