package com.dordenia.pulse.data

/** Frame pacing of the game in front. */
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
}
