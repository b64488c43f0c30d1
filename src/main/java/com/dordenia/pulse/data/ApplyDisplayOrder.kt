package com.dordenia.pulse.data

import com.dordenia.pulse.model.PerformanceProfile

internal fun List<PerformanceProfile>.applyDisplayOrder(
    displayOrderIds: List<String>,
): List<PerformanceProfile> {
    if (displayOrderIds.isEmpty()) {
        return sortedBy { it.order }
    }
    // Listed ids come first in the given order; the rest follow by their own order.
    val byId = associateBy { it.id }
    // Duplicate ids collapse into the set in first-seen order, and listed ids with no matching
    // profile are dropped.
    val listedIds = displayOrderIds.toSet()
    val listed = listedIds.mapNotNull { byId[it] }
    return listed + filter { it.id !in listedIds }.sortedBy { it.order }
}
