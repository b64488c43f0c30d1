/*
 * Orders CPU policy infos by ascending id using compareValues.
 */
package com.dordenia.pulse.ui

import com.dordenia.pulse.model.CpuPolicyInfo

internal class PolicyIdComparator : Comparator<CpuPolicyInfo> {
        override fun compare(a: CpuPolicyInfo, b: CpuPolicyInfo): Int =
            compareValues(a.id, b.id)
    }
