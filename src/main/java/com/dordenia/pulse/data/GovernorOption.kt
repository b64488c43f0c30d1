package com.dordenia.pulse.data

/** A UI-facing governor choice with ordered fallback candidates (e.g. Balanced → walt, schedutil, sched_pixel). */
data class GovernorOption(
    val label: String,
    val candidates: List<String>
)
