package com.dordenia.pulse.data

import com.dordenia.pulse.model.PerformanceProfile

/**
 * Sorts by order ascending; compareValues ranks a null order before any non-null one.
 */
private class ProfileOrderComparator : Comparator<PerformanceProfile> {
    override fun compare(a: PerformanceProfile, b: PerformanceProfile): Int =
        compareValues(a.order, b.order)
}
