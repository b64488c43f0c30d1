/*
 * Keeps the label and time of the latest unresolved diagnostic in private shared preferences, and
 * reads it back with a relative age for display.
 */
package com.dordenia.pulse.data

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import com.dordenia.pulse.model.DiagEmit

object LatestAnomalyStore {

    private const val PREFS = "pulse_diag_latest"
    private const val KEY_LABEL = "label"
    private const val KEY_AT = "atMillis"
    private const val KEY_RULE = "rule"

    fun record(context: Context, emit: DiagEmit) {
        // Any preference failure is swallowed, so recording never throws to the caller.
        runCatching {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (emit.resolved) {

                // Clears only when the resolved rule matches the stored one, so resolving an older
                // rule keeps a newer anomaly.
                if (prefs.getString(KEY_RULE, null) == emit.rule) {
                    prefs.edit().clear().apply()
                }
            } else {
                prefs.edit()
                    .putString(KEY_RULE, emit.rule)
                    .putString(KEY_LABEL, emit.userLabel())
                    .putLong(KEY_AT, System.currentTimeMillis())
                    .apply()
            }
        }
    }

    /**
     * Returns null when no label is stored or reading fails. A missing or non-positive timestamp
     * yields the label alone.
     */
    fun read(context: Context): String? = runCatching {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val label = prefs.getString(KEY_LABEL, null) ?: return null
        val at = prefs.getLong(KEY_AT, 0L)
        if (at <= 0L) label else label + "" +
            DateUtils.getRelativeTimeSpanString(at)
    }.getOrNull()
}
