package com.dordenia.pulse.model

/**
 * Requires a condition to hold for several consecutive polls before reporting it,
 * so transient readings don't flicker.
 */
class Debouncer(private val threshold: Int) {
    /**
     * Counts consecutive true polls; any false poll resets it to zero, so threshold 3 needs three
     * trues in a row.
     */
    private var streak = 0

    /** Feed whether the condition holds this poll; true once it held `threshold` polls in a row. */
    fun update(cond: Boolean): Boolean {
        streak = if (cond) streak + 1 else 0
        return streak >= threshold
    }
}
