package com.dordenia.pulse.overlay

import androidx.compose.runtime.Composable

/**
 * One selectable stop in the overlay's navigation row. [render] draws it from the
 * focus flag. [onActivate], [onLeft] and [onRight] are its actions; a [holdsSelection]
 * item takes left/right as its own actions.
 */
internal class NavItem(
    val render: @Composable (Boolean) -> Unit,
    val onActivate: () -> Unit = {},
    val onLeft: () -> Unit = {},
    val onRight: () -> Unit = {},
    val holdsSelection: Boolean = false,
)
