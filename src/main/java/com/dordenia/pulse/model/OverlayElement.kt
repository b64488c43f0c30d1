package com.dordenia.pulse.model

/** Optional parts of the in-game overlay. */
enum class OverlayElement { FPS, FPS_TREND, SOC_NAME, AUTOTDP }
