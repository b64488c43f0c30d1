/*
 * Copies each fan duty reading into shared state in an endless loop that ends only by cancellation
 * or a thrown read.
 */
package com.dordenia.pulse.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

suspend fun pollFanDuty(
    readFanDutyPercent: suspend () -> Int,
    fanDuty: MutableState<Int>,
    currentFanPageOpen: State<Boolean>
) {
    while (true) {
        // The page flag is read after each reading, so a change only affects the next pause.
        fanDuty.value = readFanDutyPercent()
        // Poll faster while the fan page is visible.
        delay(if (currentFanPageOpen.value) 1500L else 3000L)
    }
}
