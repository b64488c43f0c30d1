package com.dordenia.pulse.model

/** The mechanism used to enforce a cap. */
enum class CapMechanism { GAME_MODE_CUSTOM, GAME_MODE_OVERLAY, NONE }
