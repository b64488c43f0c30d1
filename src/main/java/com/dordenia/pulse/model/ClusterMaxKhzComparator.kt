package com.dordenia.pulse.model

/** Orders CPU clusters by ascending max frequency. */
class ClusterMaxKhzComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast to DeviceSpecs.Cluster, so comparing any other type throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as DeviceSpecs.Cluster).maxKhz, (b as DeviceSpecs.Cluster).maxKhz)
}
