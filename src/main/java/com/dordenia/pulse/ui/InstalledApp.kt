package com.dordenia.pulse.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * A launchable app with its label and optional icon.
 */
internal data class InstalledApp(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
)
