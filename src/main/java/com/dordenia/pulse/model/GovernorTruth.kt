package com.dordenia.pulse.model

/**
 * A governor application counts only once the kernel reads it back.
 */
object GovernorTruth {

    /**
     * @return one entry per policy whose kernel reading is not [want]. Policies without
     * a reading are skipped.
     */
    fun misses(want: String, readbacks: Map<Int, String?>): List<String> {
        return readbacks.filterValues { it != null && it != want }
            .map { (cpu, got) -> "gov:policy${cpu}=$got!=$want" }
    }
}
