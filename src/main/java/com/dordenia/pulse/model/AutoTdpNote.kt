package com.dordenia.pulse.model

import java.util.Locale
import kotlin.math.roundToInt

/**
 * The card's power-limit status line — pure so its thresholds and copy pin in tests.
 */
object AutoTdpNote {

    /** Draw at ≥ this multiple of the limit gets the "over" note. */
    private const val NOTE_OVER_FRAC = 1.25f

    /** Above this target FPS the line suggests 40 FPS. */
    private const val TIP_FPS = 40

    /**
     * The amber status line, or null for a clean card. [budgetCapping]/[budgetW] describe an
     * active power cap and the budget it is held at.
     */
    fun text(
        thermalProtecting: Boolean,
        overPowerLimit: Boolean,
        drawW: Float,
        limitW: Float,
        targetFps: Int,
        budgetCapping: Boolean = false,
        budgetW: Float = limitW,
    ): String? = when {
        thermalProtecting -> "COOLING \u00b7 DEVICE OVERHEATING"
        budgetCapping -> {
            // The 0.05 W margin keeps float noise on a budget equal to the limit from showing the
            // "HOT" variant.
            val shown = if (budgetW < limitW - 0.05f) {
                "HOT \u00b7 CAPPED AT ${watts(budgetW)} W" // budget below the limit
            } else {
                "CAPPED AT ${watts(limitW)} W" // capped at the limit itself
            }
            buildString {
                append(shown)
                // The tip appears only above 40 FPS, so a 40 FPS target never gets told to try 40.
                if (targetFps > TIP_FPS) append(" \u00b7 TRY 40 FPS")
            }
        }
        // With the 1.25 multiple, a 10 W limit needs a draw of at least 12.5 W before the note
        // shows.
        overPowerLimit && drawW >= limitW * NOTE_OVER_FRAC -> buildString {
            append("${drawW.roundToInt()} W \u00b7 OVER ${watts(limitW)} W")
            if (targetFps > TIP_FPS) append(" \u00b7 TRY 40 FPS")
        }
        else -> null
    }

    /** Clean watts copy — `8.0 -> 8`, `7.5 -> 7.5`. */
    private fun watts(w: Float): String = if (w == w.roundToInt().toFloat()) {
        "${w.roundToInt()}"
    } else {
        // Locale.US keeps the decimal point a dot on every device: 7.5 gives "7.5", never "7,5".
        String.format(Locale.US, "%.1f", w)
    }
}
