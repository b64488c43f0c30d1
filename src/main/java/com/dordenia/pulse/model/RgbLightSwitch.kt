package com.dordenia.pulse.model

/** Decides what to write to the controller's light switch ("L,R" pairs of 0/1). Pure. */
object RgbLightSwitch {

    /** The "on" value for the light switch. */
    const val ON = "1,1"

    /**
     * Matches exactly two 0/1 flags; spaces inside or extra entries fail the match.
     */
    private val PAIR = Regex("^[01],[01]$")

    /** What to write to turn the light on, or null = nothing to write (unreadable, not a
     *  valid pair, or already on). */
    fun onPick(current: String?): String? {
        // An unreadable value gives null, so nothing is written.
        val cur = current?.trim() ?: return null
        // Unknown formats are left alone rather than overwritten.
        if (!cur.matches(PAIR)) return null
        return if (cur != ON) ON else null
    }

    /** What to write to turn the light off, or null = nothing to write. Restores `original`
     *  only if `current` is still the pulse-set value `pulseSet` and `original` is a valid,
     *  differing pair. A null `current` can't be verified, so nothing is written. */
    fun onOff(current: String?, pulseSet: String?, original: String?): String? {
        // Without both the value pulse set and the original there is nothing to restore.
        if (pulseSet == null || original == null) return null
        // If something else changed the switch since pulse set it, that change is kept.
        if (current?.trim() != pulseSet) return null
        // The original is not trimmed, so padded text fails the pair check and nothing is written.
        return if (original.matches(PAIR) && original != pulseSet) original
        else null
    }
}
