package com.dordenia.pulse.model

/** Orders CPU clusters by ascending max frequency. */
class ClusterMaxKhzComparator : Comparator<DeviceSpecs.Cluster> {
    override fun compare(a: DeviceSpecs.Cluster, b: DeviceSpecs.Cluster): Int = compareValues(a.maxKhz, b.maxKhz)
}
