/*
 * Orders CPU policies by selectable max frequency, highest first, by swapping the compareValues
 * arguments.
 */
package com.dordenia.pulse.appwatch

import com.dordenia.pulse.model.CpuPolicyInfo

internal class SelectableMaxDescendingComparator : Comparator<CpuPolicyInfo> {
    override fun compare(a: CpuPolicyInfo, b: CpuPolicyInfo): Int =
        compareValues(b.selectableMaxFreq, a.selectableMaxFreq)
}
