package com.dordenia.pulse.data

import com.dordenia.pulse.root.RootSupport

/**
 * Frame pacing of the game in front, from SurfaceFlinger's present times for the game's layer
 * (`dumpsys SurfaceFlinger --latency`). Each [sample] covers the frames presented since the last.
 */
class FpsReader {
    /**
     * One reading: the current and average rate, the 1 % low, the frame time and the recent rates
     * (oldest first). [lateFrames] counts frames that missed their slot since the last reading;
     * [isHeld] marks a repeat of the last reading when no new frames came.
     */
    data class FpsSample(
        val fps: Float?,
        val frameTimeMs: Float?,
        val onePercentLowFps: Float?,
        val avgFps: Float?,
        val recentFps: List<Float>,
        val lateFrames: Int? = null,
        val isHeld: Boolean = false,
    )

    private var lastPresentNs = 0L
    private var last: FpsSample? = null
    private val recent = ArrayDeque<Float>()
    private val frameTimes = ArrayDeque<Float>()

    /**
     * The frames [pkg] presented since the last call; null when its layer is not found. A game paced
     * to [targetFps] is judged late against the slower of its pace and the refresh period.
     */
    fun sample(pkg: String, targetFps: Int? = null): FpsSample? {
        val layers = RootSupport.runRootCommand("dumpsys SurfaceFlinger --list")?.lines().orEmpty().filter { pkg in it }
        val layer = layers.firstOrNull { "SurfaceView" in it } ?: layers.firstOrNull() ?: return null
        // The layer name is single-quoted for the shell, with each embedded quote closed, escaped
        // and reopened.
        val out = RootSupport.runRootCommand("dumpsys SurfaceFlinger --latency '${layer.trim().replace("'", "'\\''")}'") ?: return null
        val rows = out.lines().filter { it.isNotBlank() }
        // The first row is the refresh period in ns: 16,666,666 gives 16.67 ms. Without it the
        // sample is null.
        val refreshMs = rows.firstOrNull()?.trim()?.toLongOrNull()?.takeIf { it > 0 }?.div(1e6f) ?: return null
        // A game paced to 30 on a 60 Hz panel is judged against 33.3 ms, so a frame is late above
        // 50 ms.
        val periodMs = maxOf(refreshMs, targetFps?.takeIf { it > 0 }?.let { 1000f / it } ?: 0f)
        val presents = rows.drop(1).mapNotNull { it.trim().split(WS).getOrNull(1)?.toLongOrNull() }
            .filter { it in 1 until Long.MAX_VALUE }.sorted()
        val fresh = presents.filter { it > lastPresentNs }
        // With no new frames, the last reading is repeated with no late frames and marked held.
        if (fresh.isEmpty()) return last?.copy(isHeld = true, lateFrames = 0)
        // The last present from the previous call is included, so the gap across samples counts.
        // On the first call, n frames give n - 1 intervals.
        val intervals = (listOfNotNull(lastPresentNs.takeIf { it > 0 }) + fresh).zipWithNext { a, b -> (b - a) / 1e6f }
        lastPresentNs = fresh.last()
        // A single frame on the first call returns null, but it still sets the start point for the
        // next call.
        if (intervals.isEmpty()) return null
        intervals.forEach { frameTimes.addLast(it) }
        while (frameTimes.size > FRAME_WINDOW) frameTimes.removeFirst()
        val frameTime = intervals.average().toFloat()
        val fps = 1000f / frameTime
        recent.addLast(fps)
        while (recent.size > RECENT) recent.removeFirst()
        // The 1 % low averages the slowest 1 % of up to 1200 frame times, at least one frame: 12
        // frames when the window is full.
        val worst = frameTimes.sortedDescending().take((frameTimes.size / 100).coerceAtLeast(1)).average().toFloat()
        return FpsSample(
            fps = fps,
            frameTimeMs = frameTime,
            onePercentLowFps = 1000f / worst,
            avgFps = recent.average().toFloat(),
            recentFps = recent.toList(),
            lateFrames = intervals.count { it > periodMs * LATE_FACTOR },
        ).also { last = it }
    }

    companion object {
        private val WS = Regex("\\s+")
        private const val RECENT = 30
        private const val FRAME_WINDOW = 1200
        /** A frame that took more than one and a half periods missed its slot. */
        private const val LATE_FACTOR = 1.5f
    }
}
