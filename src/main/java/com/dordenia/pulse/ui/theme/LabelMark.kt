package com.dordenia.pulse.ui.theme

/** Per-theme mark that precedes section labels / prefixes. */
enum class LabelMark { BAR, SLASH, NONE, RING }
