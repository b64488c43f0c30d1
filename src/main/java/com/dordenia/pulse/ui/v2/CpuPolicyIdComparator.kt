package com.dordenia.pulse.ui.v2

import com.dordenia.pulse.model.CpuPolicyInfo

/**
 * Orders CPU policies by ascending [CpuPolicyInfo.id].
 */
internal class CpuPolicyIdComparator : Comparator<CpuPolicyInfo> {
    /**
     * Equal ids compare as 0, with no further tie-break.
     */
    override fun compare(a: CpuPolicyInfo, b: CpuPolicyInfo): Int = compareValues(a.id, b.id)
}
