/*
 * Bundles a title with an ordered list of overlay elements, each paired with a string.
 */
package com.dordenia.pulse.ui

import com.dordenia.pulse.model.OverlayElement

internal class OverlayItemGroupDef(
  val title: String,
  val items: List<Pair<OverlayElement, String>>,
)
