/*
 * Shared slider slot lambdas: the thumb draws a filled star mark on a 20dp canvas, and the track
 * turns the SliderState value into a 0..1 fraction of its range for drawTicks.
 */
package com.dordenia.pulse.ui.v2

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPulseKit {
  // Slider thumb: a filled star mark.
  internal val starThumb: @Composable (SliderState) -> Unit = { _ ->
    Canvas(modifier = Modifier.size(20.dp)) {
      drawStarMark(center, 8.dp.toPx(), true)
    }
  }

  // Slider track: ticks filled up to the current fraction of the range.
  internal val tickTrack: @Composable (SliderState) -> Unit = { state ->
    val fraction: Float = run {
      val range: Float = state.valueRange.endInclusive - state.valueRange.start
      // An empty or inverted range gives 0 instead of dividing by zero; for range 0..10 and value
      // 2.5 the fraction is 0.25.
      if (range > 0f)
          ((state.value - state.valueRange.start) / range).coerceIn(minimumValue = 0f, maximumValue = 1f)
      else 0f
    }
    Canvas(
      modifier = Modifier.fillMaxWidth().height(6.dp)
    ) { drawTicks(fraction) }
  }
}
