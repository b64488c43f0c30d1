/*
 * Orders policies by ascending id into a new list.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.model.CpuPolicyInfo

internal fun List<CpuPolicyInfo>.sortedByPolicyId(): List<CpuPolicyInfo> = sortedBy { it.id }
