package com.dordenia.pulse.data

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.Build
import android.view.Display
import com.dordenia.pulse.model.DeviceBatch
import com.dordenia.pulse.model.DeviceBatch.Entry
import com.dordenia.pulse.model.DeviceProfiles
import com.dordenia.pulse.model.DeviceSpecs
import com.dordenia.pulse.model.FanHardware
import com.dordenia.pulse.model.PanelId
import com.dordenia.pulse.root.RootSupport
import java.io.File

/**
 * Reads the real-device specifications shown on the Device Info screen.
 *
 * Everything here is read from the device; nothing is taken from the product sheet.
 *
 * Anything that is root-only (vendor sysfs, the DRM panel EDID) comes back as
 * plain values. Without root it is simply absent: the field comes back null.
 * A field that could not be read is never invented.
 */
object DeviceInfoReader {

    private const val BAT = "/sys/class/power_supply/battery"
    private const val DDR = "/sys/devices/system/cpu/bus_dcvs/DDR"
    private const val PANEL_NAMES = "/proc/device-tree/soc/*mdss_mdp*/qcom,mdss_dsi_*/qcom,mdss-dsi-panel-name"
    private const val PANEL_SCRIPT = "device-panels.sh"
    private const val SOC0 = "/sys/devices/soc0"
    private const val UCSI = "/sys/class/power_supply/ucsi-source-psy-*"
    private const val UFS = "/sys/devices/platform/soc/*.ufshc"
    private const val USB = "/sys/class/power_supply/usb"

    // ── One root batch ────────────────────────────────────────────────────────
    //
    // The root-only fixed fields — and the f2fs counter, whose path is found
    // from the mounts — are read in ONE round-trip, and a second for the panel
    // name.

    /**
     * The fixed root-read fields. Their positions are the indices used by
     * [readFixed].
     */
    private val FIXED: List<DeviceBatch.Entry> = listOf(
        // CPU
        DeviceBatch.Entry.File("/sys/devices/soc0/sku"),
        DeviceBatch.Entry.File("/sys/devices/soc0/revision"),
        DeviceBatch.Entry.Prop("ro.vendor.qti.soc_name"),
        // GPU
        DeviceBatch.Entry.File("/sys/class/kgsl/kgsl-3d0/gpu_model"),
        DeviceBatch.Entry.File("/sys/class/kgsl/kgsl-3d0/max_clock_mhz"),
        // Storage
        DeviceBatch.Entry.File("/sys/block/sda/device/vendor"),
        DeviceBatch.Entry.File("/sys/block/sda/device/model"),
        DeviceBatch.Entry.File("/sys/block/sda/device/rev"),
        DeviceBatch.Entry.File("/sys/block/sda/size"),
        // UFS descriptors
        DeviceBatch.Entry.File("$UFS/device_descriptor/specification_version"),
        DeviceBatch.Entry.File("$UFS/health_descriptor/life_time_estimation_a"),
        DeviceBatch.Entry.File("$UFS/health_descriptor/life_time_estimation_b"),
        DeviceBatch.Entry.File("$UFS/health_descriptor/eol_info"),
        // Battery / USB hardware limits.
        DeviceBatch.Entry.File("$BAT/charge_full_design"),
        DeviceBatch.Entry.File("$BAT/charge_full"),
        DeviceBatch.Entry.File("$BAT/cycle_count"),
        DeviceBatch.Entry.File("$BAT/voltage_max"),
        DeviceBatch.Entry.File("/sys/class/udc/*/maximum_speed"),
        // Radios
        DeviceBatch.Entry.Prop("persist.vendor.qcom.bluetooth.soc"),
        DeviceBatch.Entry.Prop("vendor.wlan.driver.version"),
        // Panels
        DeviceBatch.Entry.Hex("/sys/class/drm/card*-DSI-1/edid"),
        DeviceBatch.Entry.Hex("/sys/class/drm/card*-DSI-2/edid")
    )

    /** Values that do not change while the device runs. A value that cannot be
     *  read is null. */
    fun readFixed(context: Context): DeviceSpecs.Fixed {
        val dataPath = dataWrittenPath()
        // The f2fs counter is appended after FIXED, so its reply sits at index FIXED.size; FIXED
        // itself must stay in the order the r(i) indices below expect, and new fixed entries go
        // before it only if every index is updated.
        val all = FIXED + listOfNotNull(dataPath?.let { Entry.File(it) })
        val root = rootBatch(context, "device-info.sh", all)
        // A null batch or a short reply both give null here, so every root field degrades
        // independently instead of failing the whole read.
        fun r(i: Int) = root?.getOrNull(i)
        val batt = batteryIntent(context)

        // CPU clusters come from app-readable /sys nodes; no root.
        val cluster = clusters()

        return DeviceSpecs.Fixed(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            socModel = Build.SOC_MODEL,
            socSku = appRead("$SOC0/sku") ?: r(0),
            socRevision = appRead("$SOC0/revision") ?: r(1),
            socCodename = r(2),
            clusters = cluster,
            gpuModel = r(3),
            gpuMaxMhz = r(4),
            memTotalBytes = runCatching {
                // getMemoryInfo fills the passed object in place; a zero total means the service
                // was unavailable, so it becomes null.
                val mi = ActivityManager.MemoryInfo()
                context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(mi)
                mi.totalMem.takeIf { it > 0 }
            }.getOrNull(),
            ddrMaxKhz = appRead("$DDR/hw_max_freq")?.toLongOrNull(),
            storageVendor = r(5),
            storageModel = r(6),
            storageRev = r(7),
            storageSectors = r(8)?.toLongOrNull(),
            ufsSpec = r(9),
            ufsLifeA = r(10),
            ufsLifeB = r(11),
            ufsEol = r(12),
            dataWrittenKb = dataPath?.let { appRead(it) ?: r(FIXED.size) }?.toLongOrNull(),
            displays = displays(context, panelNames(context, listOf(r(20), r(21)))),
            batteryDesignUah = r(13)?.toLongOrNull(),
            batteryFullUah = r(14)?.toLongOrNull(),
            batteryCycles = r(15)?.toIntOrNull()
                ?: batt?.let { cycleCount(it) },
            batteryTech = batt?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY),
            batteryVmaxUv = r(16)?.toLongOrNull(),
            usbMaxSpeed = r(17),
            btChip = r(18),
            wifiDriver = r(19),
            firmware = Build.DISPLAY,
            buildTimeMs = Build.TIME,
            android = Build.VERSION.RELEASE,
            securityPatch = Build.VERSION.SECURITY_PATCH,
            kernel = System.getProperty("os.version")
        )
    }

    /** Values that change while the page is open: refresh rates, memory clock,
     *  fan registers, charging state and temperatures. */
    fun readLive(context: Context, displayCount: Int, cpuTempC: Int?, gpuTempC: Int?): DeviceSpecs.Live {
        val fan = FanHardware.current
        val entries = buildList {
            // Fan registers.
            add(Entry.File(fan.dutyPath))
            // The batch is positional, so slot 1 must always exist; when the fan has no period
            // node the duty path is read again as a placeholder and its value is ignored below.
            add(Entry.File(fan.periodPath ?: fan.dutyPath))  // slot 1 = period
            add(Entry.File(fan.speedPath))
            // USB charging rail.
            add(Entry.File("$USB/voltage_now"))
            add(Entry.File("$USB/current_now"))
            add(Entry.File("$USB/usb_type"))
            // Power-Delivery source rail as reported by the UCSI port driver,
            // where there is one.
            add(Entry.File("$UCSI/voltage_now"))
            add(Entry.File("$UCSI/current_now"))
        }
        val root = rootBatch(context, "device-live.sh", entries)
        fun r(i: Int) = root?.getOrNull(i)
        val battery = batteryIntent(context)
        // A negative value means the extra was absent, giving null rather than false; zero means
        // unplugged and any other plug type counts as charging.
        val plugged = battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            ?.takeIf { it >= 0 }?.let { it != 0 }
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

        return DeviceSpecs.Live(
            refreshHz = liveRefresh(context, displayCount),
            ddrCurKhz = appRead("$DDR/cur_freq")?.toLongOrNull(),
            fanDuty = r(0)?.toLongOrNull(),
            fanPeriod = if (fan.periodPath != null) r(1)?.toLongOrNull()
                        else fan.fixedPeriod.toLong(),
            // Not reported when the fan runs on vendor modes.
            fanRpm = if (fan.hasVendorModes) null else r(2)?.toIntOrNull(),
            plugged = plugged,
            full = status == BatteryManager.BATTERY_STATUS_FULL,
            usbVoltageUv = r(3)?.toLongOrNull(),
            usbCurrentUa = r(4)?.toLongOrNull(),
            usbType = r(5),
            contractUv = r(6)?.toLongOrNull()?.takeIf { plugged == true },
            contractUa = r(7)?.toLongOrNull()?.takeIf { plugged == true },
            batteryTempC = battery?.let { i ->
                i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                    .takeIf { it != Int.MIN_VALUE }?.let { it / 10f }
            },
            cpuTempC = cpuTempC,
            gpuTempC = gpuTempC
        )
    }

    /**
     * One root round-trip for a whole batch, degrading to null on any failure,
     * but never silently: a failed batch is logged.
     */
    private fun rootBatch(
        context: Context,
        scriptName: String,
        entries: List<Entry>
    ): List<String?>? {
        // A null script means the batch could not be built, so no root call is made and every
        // field from it is null.
        val body = DeviceBatch.script(entries) ?: return null
        val out = RootSupport.runGeneratedScriptResult(context, scriptName, body).getOrNull()
        // The reply is parsed against the entry count, so a reply whose length does not match
        // yields null for the whole batch.
        val parsed = DeviceBatch.parse(out, entries.size)
        if (parsed == null) PulseLog.w("PulseDevice", "device read $scriptName failed (reply ${out?.length ?: -1} chars)")
        return parsed
    }

    /** The lifetime-write counter of the f2fs /data device, found from
     *  /proc/self/mounts. No root. `null` when there is no f2fs counter. */
    private fun dataWrittenPath(): String? = runCatching {
        val mounts = File("/proc/self/mounts").readLines()
            .map { it.split(' ') }
        // A mounts line is split on single spaces into source, mount point and type; only a /data
        // mount of type f2fs counts, and the source's last path segment is the f2fs sysfs name.
        val src = mounts.firstOrNull { it.size >= 3 && it[1] == "/data" && it[2] == "f2fs" }
            ?.get(0)
            ?.substringAfterLast('/')
            ?: return@runCatching null
        // The device name is interpolated into a path that the root batch then
        // reads, so only plain names are accepted.
        if (!src.matches(Regex("^[A-Za-z0-9_.-]+$"))) null
        else "/sys/fs/f2fs/$src/lifetime_write_kbytes"
    }.getOrNull()

    /** A plain app-readable file, returned trimmed, or null when it cannot be
     *  read or is empty. */
    private fun appRead(path: String): String? =
        runCatching { File(path).readText().trim().ifEmpty { null } }.getOrNull()

    /** Core count and peak frequency of each CPU policy. Pure /sys reads — no
     *  root required. */
    private fun clusters(): List<DeviceSpecs.Cluster> = runCatching {
        // A missing cpufreq directory gives an empty list rather than an error.
        File("/sys/devices/system/cpu/cpufreq").listFiles { f -> f.name.startsWith("policy") }
            .orEmpty()
            .mapNotNull { policy ->
                val cpus = appRead("${policy.path}/related_cpus")
                    ?.split(Regex("\\s+"))?.count { it.isNotEmpty() }
                    ?: return@mapNotNull null
                // A policy missing either its CPU list or its peak frequency is skipped instead of
                // producing a partial cluster.
                val maxHz = appRead("${policy.path}/cpuinfo_max_freq")
                    ?.toLongOrNull() ?: return@mapNotNull null
                DeviceSpecs.Cluster(cpus, maxHz)
            }
    }.getOrDefault(emptyList())

    /** The internal panels, the default display first. */
    private fun screens(context: Context): List<Display> {
        val dm = context.getSystemService(DisplayManager::class.java) ?: return emptyList()
        val main = dm.getDisplay(Display.DEFAULT_DISPLAY) ?: return emptyList()

        // Only models with two internal panels look beyond the default display,
        // and the second panel may still be absent.
        if (!DeviceProfiles.hasDualInternalDisplays(Build.MODEL)) return listOf(main)

        val secondary = dm.displays
            .filter { it.displayId != Display.DEFAULT_DISPLAY }
            .sortedByDescending { it.name == "Screen-2" }
            .firstOrNull()

        return listOfNotNull(main, secondary)
    }

    /** The internal panel name: EDID's human-readable name (root) completed
     *  with the device-tree panel names (root). See [PanelId]. */
    private fun panelNames(context: Context, edidHex: List<String?>):
            List<PanelId.Edid> {
        val parsed = edidHex.mapNotNull(PanelId::edid)

        // Without an EDID name there is nothing to complete, so no root call.
        if (parsed.none { it.name != null }) return parsed

        val named = parsed.filter { it.name != null }
        val probe = named.map { Entry.Match(PANEL_NAMES, it.name!!) } + listOf(
            Entry.Hex("/proc/device-tree/soc/qcom,dsi-display-primary/qcom,dsi-default-panel"),
            Entry.Hex("/proc/device-tree/soc/qcom,dsi-display-secondary/qcom,dsi-default-panel")
        )
        // If any probe entry is rejected by the batch's safety check, no root call is made and
        // names stay as the EDID gives them.
        val r = if (probe.all(DeviceBatch::isSafe)) rootBatch(context, PANEL_SCRIPT, probe) else null
        val codes = r?.takeLast(2).orEmpty().filterNotNull()
        // Entries without an EDID name are returned unchanged; named entries look up their
        // device-tree match by their position in the named list, which is also their index in the
        // reply, and the last two reply slots are the primary and secondary default-panel codes.
        return parsed.map { it.copy(name = PanelId.fullName(it.name ?: return@map it,
            r?.getOrNull(named.indexOf(it)), codes)) }
    }

    /** One raw reading per internal panel — resolution, the refresh rates at
     *  that resolution, HDR types and identity. No root: public display API. */
    private fun displays(context: Context, panels: List<PanelId.Edid>):
            List<DeviceSpecs.DisplayRaw> = runCatching {
        screens(context).mapIndexed { index, display ->
            val mode = display.mode
            DeviceSpecs.DisplayRaw(
                main = index == 0,
                widthPx = mode.physicalWidth,
                heightPx = mode.physicalHeight,
                // Every refresh rate the panel offers at the current resolution.
                modesHz = display.supportedModes
                    .filter {
                        // Modes at other resolutions are left out, so the list holds only the
                        // rates selectable without changing resolution.
                        it.physicalWidth == mode.physicalWidth &&
                            it.physicalHeight == mode.physicalHeight
                    }
                    .map { it.refreshRate },
                hdrTypes = display.hdrCapabilities?.supportedHdrTypes?.toList().orEmpty(),
                // The EDID manufacturer id as the framework reports it; no
                // fallback when it is absent.
                pnpId = display.deviceProductInfo?.manufacturerPnpId,
                // EDID panel name, matched by resolution.
                panelName = PanelId.forScreen(panels, mode.physicalWidth, mode.physicalHeight)?.name
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Each screen's *current* refresh rate, from `Display.getRefreshRate()`.
     */
    @Suppress("DEPRECATION")
    private fun liveRefresh(context: Context, displays: Int): List<Float?> = runCatching {
        val all = screens(context)
        // The list always has exactly displayCount slots so it lines up with the panels from
        // readFixed; a screen that is now missing gives null in its slot.
        List(displays) { all.getOrNull(it)?.refreshRate }
    }.getOrDefault(emptyList())

    private fun batteryIntent(context: Context): Intent? = runCatching {
        // A null receiver returns the sticky battery broadcast without registering anything.
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }.getOrNull()

    /** Charge-cycle count — API 34+ (EXTRA_CYCLE_COUNT). */
    private fun cycleCount(intent: Intent): Int? =
        if (Build.VERSION.SDK_INT >= 34) {
            // A negative value means the extra was not supplied.
            intent.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, -1).takeIf { it >= 0 }
        } else null

}
