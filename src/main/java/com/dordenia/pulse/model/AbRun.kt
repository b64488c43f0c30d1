package com.dordenia.pulse.model

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Auto-cap effectiveness harness. Cycles a foreground game through
 * alternating AUTO/STOCK blocks (default 16 × 90 s ≈ 24 min); after each
 * block's 15 s warmup it records fps, lateness, draw watts and the hottest
 * zone temperature so the arms can be compared per block.
 *
 * The state machine is pure JVM (clock-injected): the caller performs all
 * side effects and asks the run when a block boundary is due.
 *
 * Sequence semantics (block index mod 4): 0 and 3 are AUTO, 1 and 2 are
 * STOCK, an A B B A order rather than pure alternation.
 */
class AbRun(
    val pkg: String,
    /** Target fps; at-target adherence counts against it (non-positive disables it). */
    val targetFps: Int,
    val config: Config,
    val startedAtMs: Long,
) {
    data class Config(
        val blocks: Int,
        val blockSec: Int,
        /** False only when `cap=0` was given. */
        val stockCap: Boolean,
        /** Bias named by the `bias=` token, if any. */
        val bias: AutoTdpBias? = null,
        /** true (default) unless `stock=ambient` was given. */
        val vendorStock: Boolean = true,
    )

    enum class Arm { AUTO, STOCK }

    /** One cadence-tick reading: [held]=true drops the tick entirely; every
     *  other metric reaches the block only when captured. */
    data class Sample(
        val fps: Float?,
        val late: Int?,
        val held: Boolean,
        /** Instant draw magnitude (W) to average per block. */
        val drawW: Float?,
        /** Hottest available zone temperature (°C) to track per block. */
        val tempC: Int?,
    )

    data class BlockSummary(
        val samples: Int,
        /** % of fps samples at ≥96.7% of target. */
        val atTargetPct: Int,
        val fpsP50: Float,
        val fpsP10: Float,
        val lateMin: Float,
        /** Mean instant draw (W). */
        val drawW: Float,
        /** Hottest zone peak (°C) across all captured ticks. */
        val peakTempC: Int,
    ) {
        fun serialize(): String =
            "n=$samples atTgt=$atTargetPct fpsP50=${f1(fpsP50)} " +
                "fpsP10=${f1(fpsP10)} lateMin=${f1(lateMin)} " +
                "drawW=${f2(drawW)} peakT=$peakTempC"
    }

    sealed interface Step {
        data object None : Step
        /** Block boundary crossed: the new block's [index] and [arm]. */
        data class Start(val index: Int, val arm: Arm) : Step
        data object Finished : Step
    }

    var block = -1
        private set
    var blockStartMs = 0L
        private set
    var finished = false
        private set

    private val fps = ArrayList<Float>()
    private var lateSum = 0L
    private var lateCoveredMs = 0L
    private var lastLateAtMs: Long = -1L
    private var drawSum = 0.0
    private var drawN = 0
    private var peakT = -1
    private var atTarget = 0

    /** Whether a block boundary is due: no block started yet, or the open
     *  block has run its full length. */
    fun due(nowMs: Long): Boolean =
        !finished && (block < 0 || nowMs - blockStartMs >= config.blockSec * 1000L)

    fun next(nowMs: Long): Step {
        if (finished) return Step.None
        // A block only ends once it has run its full length; calling early is a no-op, which keeps
        // this consistent with due().
        if (block >= 0 && nowMs - blockStartMs < config.blockSec * 1000L) return Step.None
        // The last block ends the run without starting another one, so exactly config.blocks Start
        // steps are emitted.
        if (block + 1 >= config.blocks) {
            finished = true
            return Step.Finished
        }
        block++
        blockStartMs = nowMs
        // Stats belong to a single block; clearing here keeps one block's samples out of the next
        // block's summary.
        resetStats()
        return Step.Start(block, armFor(block))
    }

    fun sample(nowMs: Long, s: Sample) {
        if (block < 0) return
        val sinceStart = nowMs - blockStartMs
        // Samples inside the settle window after a boundary are ignored, so each block reflects
        // the arm it switched to, not the one before.
        if (sinceStart < WARMUP_MS) return
        if (s.held) {
            // Held ticks never reach block stats.
            return
        }
        // Non-positive readings are treated as absent, so peakT stays -1 when no zone reported,
        // and the summary then shows -1.
        s.tempC?.takeIf { it > 0 }?.let { if (it > peakT) peakT = it }
        s.drawW?.takeIf { it > 0f }?.let {
            drawSum += it
            drawN++
        }
        // Without a positive fps the rest of the tick is dropped, so lateness and at-target counts
        // only come from ticks that also carry fps. Temperature and draw are recorded before this
        // exit.
        val f = s.fps?.takeIf { it > 0f } ?: return
        fps.add(f)
        if (targetFps > 0 && f >= targetFps * AT_TARGET_FRAC) atTarget++
        s.late?.takeIf { it >= 0 }?.let {
            lateSum += it
            // The first accepted reading credits one nominal poll because it has no predecessor;
            // later ones credit the real gap, clamped so equal timestamps still add 1 ms.
            lateCoveredMs +=
                if (lastLateAtMs < 0L) NOMINAL_POLL_MS
                else (nowMs - lastLateAtMs).coerceIn(1L, MAX_COVER_MS)
            lastLateAtMs = nowMs
        }
    }

    fun blockSummary(): BlockSummary? {
        // A block with no accepted fps sample has no summary; draw and temperature on their own
        // are not enough.
        if (fps.isEmpty()) return null
        return BlockSummary(
            samples = fps.size,
            atTargetPct = (atTarget * 100f / fps.size).roundToInt(),
            fpsP50 = SessionOutcome.percentile(fps, 0.5f),
            fpsP10 = SessionOutcome.percentile(fps, 0.1f),
            lateMin = if (lateCoveredMs > 0) lateSum * 60000f / lateCoveredMs else -1f,
            drawW = if (drawN > 0) (drawSum / drawN).toFloat() else -1f,
            peakTempC = peakT,
        )
    }

    /**
     * Before the first block this reports the arm of block 0.
     */
    val arm: Arm
        get() = armFor(block.coerceAtLeast(0))

    private fun resetStats() {
        fps.clear()
        lateSum = 0
        lateCoveredMs = 0
        lastLateAtMs = -1L
        drawSum = 0.0
        drawN = 0
        peakT = -1
        atTarget = 0
    }

    companion object {
        const val DEFAULT_BLOCKS = 16
        const val DEFAULT_BLOCK_SEC = 90
        /** Settle window after each block start; samples inside it are dropped. */
        const val WARMUP_MS = 15_000L
        /** A sample counts as at-target at ≥96.7% of the target. */
        const val AT_TARGET_FRAC = 0.967f
        // Lateness coverage: the first accepted sample credits one nominal
        // poll; later gaps are clamped to [1, MAX_COVER_MS].
        private const val NOMINAL_POLL_MS = 1_000L
        /**
         * Gaps longer than this are capped, so a stalled poll cannot stretch a block's lateness
         * coverage and deflate its per-minute rate; e.g. a 10 s gap credits only 3 s.
         */
        private const val MAX_COVER_MS = 3_000L

        /** Block index → planned arm. */
        fun armFor(index: Int): Arm = if (index % 4 == 0 || index % 4 == 3) Arm.AUTO else Arm.STOCK

        /** Parse whitespace-separated `key=value` tokens (blocks, sec, cap,
         *  bias, stock). Missing or invalid values fall back to the defaults. */
        fun parseConfig(text: String?): Config {
            // Empty or null text produces no key=value pairs, so every field takes its default. A
            // later duplicate key overrides an earlier one.
            val tokens = (text ?: "").split(Regex("\\s+"))
                .mapNotNull {
                    val kv = it.split("=", limit = 2)
                    if (kv.size == 2) kv[0] to kv[1] else null
                }.toMap()
            return Config(
                // Clamped, then rounded up to a whole number of four-block cycles.
                blocks = ((tokens["blocks"]?.toIntOrNull() ?: DEFAULT_BLOCKS)
                    .coerceIn(4, 64) + 3) / 4 * 4,
                blockSec = (tokens["sec"]?.toIntOrNull() ?: DEFAULT_BLOCK_SEC)
                    .coerceIn(30, 600),
                stockCap = tokens["cap"]?.trim() != "0",
                bias = tokens["bias"]?.let { tag ->
                    AutoTdpBias.entries.find { it.name.equals(tag.trim(), ignoreCase = true) }
                },
                vendorStock = !tokens["stock"]?.trim().equals("ambient", ignoreCase = true),
            )
        }

        /** Parse the comma/space/newline separated integers after `maxw=`
         *  (the whole text when the key is absent); null when none parse. */
        fun parseMaxWrite(text: String?): Set<Int>? {
            // When "maxw=" is absent, substringAfter returns the whole text, so a bare list is
            // also accepted.
            val body = text?.substringAfter("maxw=")
                ?: return null
            return body.split(',', ' ', '\n')
                .mapNotNull { it.trim().toIntOrNull() }
                .toSet()
                .takeIf { it.isNotEmpty() }
        }

        /** Parse the [AutoTdpBias] name after `bias=` (the whole text when the
         *  key is absent); null when empty or unknown. */
        fun parseBiasFile(text: String?): AutoTdpBias? =
            text?.substringAfter("bias=")?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { tag -> AutoTdpBias.entries.find { it.name.equals(tag, ignoreCase = true) } }

        private fun f1(v: Float): String = String.format(Locale.US, "%.1f", v)

        private fun f2(v: Float): String = String.format(Locale.US, "%.2f", v)
    }
}
