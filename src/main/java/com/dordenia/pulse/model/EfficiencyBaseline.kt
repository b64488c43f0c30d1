package com.dordenia.pulse.model

import kotlinx.serialization.Serializable
import java.util.Locale

/**
 * Cross-session baseline + regression tracking for one
 * (package, bias, targetFps) key. A regression has to survive REBASELINE_AFTER
 * consecutive out-of-band sessions before the baseline is re-adopted. The key
 * carries a sensor-version suffix so baselines from an older methodology are not
 * compared against new readings.
 */
@Serializable
data class EfficiencyBaseline(
    /** EMA of the session median power draw (W). <0 = no baseline yet. */
    val drawP50W: Float = -1f,
    /** EMA of the at-target percentage (0..100). */
    val atTargetPct: Float = -1f,
    /** EMA of the cap-move events per tick. */
    val capMovesPerTick: Float = -1f,
    // number of sessions folded into the baseline
    val sessions: Int = 0,
    // consecutive sessions judged regressed
    val regressedStreak: Int = 0,
) {
    /** Result of observing one session: the updated baseline and the verdict. */
    data class Observation(
        val baseline: EfficiencyBaseline,
        val regressed: Boolean,
        val rebaselined: Boolean,
        val evidence: String?,
    )

    fun armed(): Boolean = sessions >= MIN_SESSIONS

    /** Fold one clean session into the baseline and decide whether it regressed. */
    fun observe(o: SessionOutcome): Observation {
        // Short sessions or ones with negative (missing) readings leave the baseline and streak
        // untouched.
        if (o.ticks < MIN_FOLD_TICKS || o.drawP50W < 0f || o.atTargetPct < 0) {
            return Observation(this, false, false, null)
        }
        val moves = o.capMoves.toFloat() / o.ticks
        if (!armed()) return Observation(fold(o, moves), false, false, null)

        // A regression is a rise in draw (with no matching at-target gain) or a drop
        // in at-target, and in either case the cap-move rate must also be well above
        // baseline.
        val drawUp = o.drawP50W > drawP50W * DRAW_BAND && o.atTargetPct <= atTargetPct + AT_TGT_NOISE_PTS
        val fpsDown = o.atTargetPct < atTargetPct - AT_TGT_DROP_PTS
        // The absolute floor stops a near-zero baseline from flagging tiny rates, e.g. baseline
        // 0.02 gives 0.05, but the gate stays at 0.3.
        val movesNoisy = moves > maxOf(capMovesPerTick * MOVES_BAND, MOVES_ABS_FLOOR)
        val regressed = (drawUp || fpsDown) && movesNoisy
        return when {
            !regressed -> Observation(fold(o, moves).copy(regressedStreak = 0), false, false, null)
            // The fifth consecutive regression is folded in and the streak resets, so the new
            // level becomes normal instead of alarming forever.
            regressedStreak + 1 >= REBASELINE_AFTER -> Observation(
                fold(o, moves).copy(regressedStreak = 0), false, true, evidence(o, moves),
            )
            else -> Observation(
                copy(regressedStreak = regressedStreak + 1), true, false, evidence(o, moves),
            )
        }
    }

    /**
     * The first clean session seeds the baseline directly; averaging into the -1 sentinels would
     * drag every value toward -1.
     */
    private fun fold(o: SessionOutcome, moves: Float) =
        if (sessions == 0) {
            EfficiencyBaseline(
                drawP50W = o.drawP50W, atTargetPct = o.atTargetPct.toFloat(),
                capMovesPerTick = moves, sessions = 1, regressedStreak = 0,
            )
        } else {
            copy(
                drawP50W = ema(drawP50W, o.drawP50W),
                atTargetPct = ema(atTargetPct, o.atTargetPct.toFloat()),
                capMovesPerTick = ema(capMovesPerTick, moves),
                sessions = sessions + 1,
            )
        }

    /**
     * With ALPHA 0.35, prev 10 W and sample 14 W give 10 + 0.35 × 4 = 11.4 W.
     */
    private fun ema(prev: Float, sample: Float) = prev + ALPHA * (sample - prev)

    private fun evidence(o: SessionOutcome, moves: Float) =
        "draw=%.1fv%.1f,atTgt=%dv%d,moves=%.2fv%.2f".format(
            Locale.US, o.drawP50W, drawP50W, o.atTargetPct, atTargetPct.toInt(),
            moves, capMovesPerTick,
        )

    companion object {
        const val MIN_SESSIONS = 3          // baseline arms after this many clean sessions
        const val MIN_FOLD_TICKS = 100      // shorter sessions are not folded
        const val DRAW_BAND = 1.25f         // +25% draw
        const val AT_TGT_DROP_PTS = 15      // 15pt at-target drop
        const val AT_TGT_NOISE_PTS = 2      // draw-up counter-evidence tolerance
        const val MOVES_BAND = 2.5f         // moves/tick gate: 2.5× above baseline…
        const val MOVES_ABS_FLOOR = 0.3f    // …and above this absolute floor
        const val ALPHA = 0.35f             // EMA weight for the newest clean session
        const val REBASELINE_AFTER = 5      // streak of confirmed regressions → re-adopt
        /** Suffix of the key, so baselines from another sensor version are not reused. */
        const val SENSOR_VERSION = 2

        // Bias is rendered with its toString, so its text is part of the key.
        fun key(pkg: String, bias: AutoTdpBias, targetFps: Int) =
            "$pkg|$bias|$targetFps|s$SENSOR_VERSION"
    }
}
