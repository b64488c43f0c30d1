package com.dordenia.pulse.data

import com.dordenia.pulse.root.RootSupport

/** Live readings of the device for the rail, the Device page and the overlay. */
class TelemetryReader(private val repository: PerformanceRepository) {
    /**
     * Totals and idle per /proc/stat line from the previous reading; the first reading has no
     * baseline and gives no loads.
     */
    private var lastCpuTimes: Map<String, Pair<Long, Long>> = emptyMap()

    /**
     * One live reading: cluster and GPU clocks and loads, temperatures and the battery. The nodes
     * are read in one privileged batch ([TelemetryBatch]); when the batch gives nothing back, one
     * by one. Call off the main thread.
     */
    suspend fun read(): TelemetrySnapshot {
        val policies = repository.policies()
        val kgsl = CpuPolicyDetector.KGSL_ROOT
        // GPU policies have no scaling_cur_freq; the three GPU nodes come from the kgsl root.
        val paths = policies.filterNot { it.isGpu }.map { "${it.policyPath}/scaling_cur_freq" } +
            listOf("$kgsl/gpuclk", "$kgsl/gpu_busy_percentage", "$kgsl/temp")
        // A null batch result falls back to one read per path.
        val values = TelemetryBatch.parse(RootSupport.runRootCommand(TelemetryBatch.script(paths)), paths)
            ?: paths.associateWith { repository.detector.readText(it) }
        val loads = coreLoads()
        // Units: scaling_cur_freq kHz to MHz (1804800 -> 1804), gpuclk Hz to MHz, kgsl temp
        // milli-degrees to °C.
        return TelemetrySnapshot(
            clusterMhz = policies.filterNot { it.isGpu }.mapNotNull { p -> values["${p.policyPath}/scaling_cur_freq"]?.toIntOrNull()?.let { p.id to it / 1000 } }.toMap(),
            cpuLoadPercent = loads.takeIf { it.isNotEmpty() }?.average()?.toInt(),
            coreLoads = loads,
            gpuFreqMhz = values["$kgsl/gpuclk"]?.toLongOrNull()?.let { (it / 1_000_000).toInt() },
            gpuLoadPercent = values["$kgsl/gpu_busy_percentage"]?.substringBefore('%')?.trim()?.toIntOrNull(),
            cpuTempC = FanCurveController.readSocTempC(),
            gpuTempC = values["$kgsl/temp"]?.toIntOrNull()?.div(1000),
            batteryPercent = BatteryReader.percent(),
            batteryTempC = BatteryReader.tempC(),
            batteryPowerMw = BatteryReader.powerMw(),
            charging = BatteryReader.charging(),
        )
    }

    /** Per-core load since the last reading, from /proc/stat. */
    private fun coreLoads(): List<Int> {
        // An unreadable /proc/stat gives no loads and leaves the previous baseline in place.
        val lines = normalizeProcStatReply(runCatching { java.io.File("/proc/stat").readText() }.getOrNull())
            ?: return emptyList<Int>().also { reportCpuLoadUnavailable("/proc/stat unreadable") }
        val now = lines.lines().associate { line ->
            val f = line.trim().split(Regex("\\s+"))
            val nums = f.drop(1).mapNotNull { it.toLongOrNull() }
            // Idle is the fourth and fifth counters, idle plus iowait; missing fields count as 0.
            val idle = nums.getOrElse(3) { 0 } + nums.getOrElse(4) { 0 }
            f[0] to (nums.sum() to idle)
        }
        val loads = now.mapNotNull { (cpu, t) ->
            val before = lastCpuTimes[cpu] ?: return@mapNotNull null
            val total = t.first - before.first
            val idle = t.second - before.second
            // E.g. 200 ticks elapsed with 50 idle gives 75; no elapsed ticks gives 0.
            if (total <= 0) 0 else (100 * (total - idle) / total).toInt()
        }
        lastCpuTimes = now
        return loads
    }

}
