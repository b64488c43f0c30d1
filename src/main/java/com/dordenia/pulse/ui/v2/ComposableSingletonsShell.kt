/*
 * Holds one shared composable lambda that renders nothing.
 */
package com.dordenia.pulse.ui.v2

import androidx.compose.runtime.Composable

internal object ComposableSingletonsShell {
  // Empty composable content.
  internal val emptyContent: @Composable () -> Unit = {}
}
