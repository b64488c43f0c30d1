package com.dordenia.pulse.model

import android.view.Display
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Pure translation from raw device readings to the specs screen.
 *
 * Everything here is stateless: no file I/O, no Context, no clock. [report] takes
 * the fixed readings and returns the whole spec list. A reading that can't be used
 * stays null: null in, null out.
 */
object DeviceSpecs {

    /** One display as the Android display API describes it. */
    data class DisplayRaw(
        val main: Boolean,
        val widthPx: Int,
        val heightPx: Int,
        val modesHz: List<Float>,
        /** Display.HdrCapabilities.HDR_TYPE_* constants the panel declares. */
        val hdrTypes: List<Int>,
        /** The DeviceProductInfo manufacturer ID. */
        val pnpId: String?,
        /** The name the panel reports for itself. */
        val panelName: String? = null,
    )

    /** Readings that don't change. */
    data class Fixed(
        val manufacturer: String? = null,
        val model: String? = null,

        val socModel: String? = null,
        val socSku: String? = null,
        val socRevision: String? = null,
        val socCodename: String? = null,
        val clusters: List<Cluster> = emptyList(),
        val gpuModel: String? = null,
        val gpuMaxMhz: String? = null,

        /** MemTotal from /proc/meminfo, in bytes. */
        val memTotalBytes: Long? = null,
        val ddrMaxKhz: Long? = null,

        /** Storage chip identity, size and UFS descriptors. */
        val storageVendor: String? = null,
        val storageModel: String? = null,
        val storageRev: String? = null,
        val storageSectors: Long? = null,
        val ufsSpec: String? = null,
        val ufsLifeA: String? = null,
        val ufsLifeB: String? = null,
        val ufsEol: String? = null,
        val dataWrittenKb: Long? = null,

        /** One entry per display. */
        val displays: List<DisplayRaw> = emptyList(),

        val batteryDesignUah: Long? = null,
        val batteryFullUah: Long? = null,
        val batteryCycles: Int? = null,
        val batteryTech: String? = null,
        val batteryVmaxUv: Long? = null,
        val usbMaxSpeed: String? = null,
        val btChip: String? = null,
        val wifiDriver: String? = null,

        val firmware: String? = null,
        /** When the firmware was built, in ms since the epoch. */
        val buildTimeMs: Long? = null,
        val android: String? = null,
        val securityPatch: String? = null,
        val kernel: String? = null,
    )

    /** Readings that move. */
    data class Live(
        val refreshHz: List<Float?> = emptyList(),
        val ddrCurKhz: Long? = null,
        val fanDuty: Long? = null,
        val fanPeriod: Long? = null,
        val fanRpm: Int? = null,
        val plugged: Boolean? = null,
        val full: Boolean = false,
        val usbVoltageUv: Long? = null,
        val usbCurrentUa: Long? = null,
        val usbType: String? = null,
        val contractUv: Long? = null,
        val contractUa: Long? = null,
        val batteryTempC: Float? = null,
        val cpuTempC: Int? = null,
        val gpuTempC: Int? = null,
    )

    // ── Report shape ──────────────────────────────────────────────────────

    enum class Health { GOOD, FAIR, POOR }

    data class Row(
        val label: String,
        /** Null when there is no reading. */
        val value: String?,
        /** Where the value was read. */
        val source: String,
        /** What the row means. */
        val note: String,
    )

    data class Section(val name: String, val rows: List<Row>) {
        /** How many rows carry a value. */
        val read: Int get() = rows.count { it.value != null }
    }

    data class Battery(
        val percent: Float,
        val health: Health,
        val fullMah: Int,
        val designMah: Int,
        val cycles: Int?,
    ) {
        /** Full capacity above the design capacity. */
        val aboveDesign get() = percent > 100f
        /** Capacity lost against the design, never negative. */
        val wornMah get() = (designMah - fullMah).coerceAtLeast(0)
    }

    /**
     * Storage wear from the UFS chip's own life-time estimate.
     *
     * UFS chips report their own wear only in ten-step bands, so every figure comes
     * from that report.
     */
    data class StorageWear(
        /** The worse of the two wear counters, 1..11. */
        val step: Int,
        val health: Health,
        /** One word for the headline: "Nearly new", "Some wear", "Well worn"… */
        val word: String,
        /** The exact reading, plainly: "Under 10 % of rated life used". */
        val used: String,
    ) {
        /** How many of the ten meter segments are lit. */
        val litSteps get() = step.coerceIn(1, 10)
        /** The meter's label: "under 10 %", "10–20 %", "past rated life". */
        val meterLabel get() = when (step) {
            1 -> "under 10 %"
            11 -> "past rated life"
            else -> "${(step - 1) * 10}–${step * 10} %"
        }
    }

    /** What the charger is pushing in, from the kernel's readings. */
    data class Charger(
        val plugged: Boolean,
        val full: Boolean,
        /** Live input power in watts (USB voltage x in-current); null when unreadable. */
        val watts: Float?,
        val volts: Float?,
        val amps: Float?,
        /** The connected port type, short: "USB PD", "USB charger". */
        val type: String?,
        /** The USB Power Delivery contract the charger negotiated. */
        val contractVolts: Float? = null,
        val contractAmps: Float? = null,
    ) {
        /** The contracted sink power, when the contract was readable. */
        val contractWatts get() =
            if (contractVolts != null && contractAmps != null) contractVolts * contractAmps else null
    }

    /** The specs screen's data: headline values and the sections. */
    data class Report(
        val deviceName: String,
        /** Chip, memory and storage joined by " · ": null when none is known. */
        val summary: String?,
        val battery: Battery?,
        val storage: StorageWear?,
        /** Storage maker and standard, plus the capacity class. */
        val storageLine: String?,
        val usbLine: String?,
        val sections: List<Section>,
    ) {
        /**
         * This counts all rows, including those with a null value. totalRead counts only rows with
         * a value.
         */
        val totalRows get() = sections.sumOf { it.rows.size }
        val totalRead get() = sections.sumOf { it.read }
    }

    /** A CPU cluster: its core count and top clock. */
    data class Cluster(val cores: Int, val maxKhz: Long)

    // ── Top-level compositions ────────────────────────────────────────────

    fun report(f: Fixed): Report {
        /**
         * This never returns null. With nothing readable it falls back to "This device".
         */
        val display = deviceName(f.manufacturer, f.model)

        val ramPart = ramLine(f.memTotalBytes, f.ddrMaxKhz)
        val storageGb = storageCapacity(f.storageSectors)
        val ufsPart = ufsVersion(f.ufsSpec)
        /**
         * Only an exact lowercase "unknown" is rejected here. clean() ignores case.
         */
        val soc = f.socModel?.trim()?.takeIf { it.isNotEmpty() && it != UNKNOWN }

        // Any part of the summary may be missing.
        val summary = listOf(soc, ramPart, listOfNotNull(storageGb?.let { "$it GB" }, ufsPart?.let { "UFS $it" })
            .joinToString(" ").ifEmpty { null })
            .filterNotNull().joinToString(" · ").ifEmpty { null }

        val wear = storageWear(
            lifeA = f.ufsLifeA,
            lifeB = f.ufsLifeB,
            eol = f.ufsEol,
        )

        val storageName = listOfNotNull(storageMaker(f.storageVendor), ufsPart?.let { "UFS $it" })
            .joinToString(" ").ifEmpty { null }

        return Report(
            deviceName = display,
            summary = summary,
            battery = battery(f.batteryFullUah, f.batteryDesignUah, f.batteryCycles),
            storage = wear,
            storageLine = when {
                // This gives, for example, "SK hynix UFS 4.0, 256 GB".
                storageName != null && storageGb != null -> "$storageName, $storageGb GB"
                storageName != null -> storageName
                else -> storageGb?.let { "$it GB" }
            },
            usbLine = usbSpeedShort(f.usbMaxSpeed),
            sections = sections(f),
        )
    }

    private fun sections(f: Fixed): List<Section> {
        val chipModel = f.socModel?.trim()?.takeIf { it.isNotEmpty() && it != UNKNOWN }
        // When the label equals the code, only the code is shown, not "X (X)".
        val chipMarketing = chipModel?.let { DeviceLabel.socName(it) }
        val chipValue = chipModel?.let { code ->
            chipMarketing?.takeUnless { it == code }?.let { "$it ($code)" } ?: code
        }

        val chip = listOf(
            Row("Model", chipValue, "ro.soc.model",
                "The chip model the firmware reports."),
            Row("Variant", variant(f.socSku, f.socRevision), "/sys/devices/soc0/sku, revision",
                "The chip's exact version and revision. It tells versions apart, not how good this particular chip is."),
            Row("Codename", clean(f.socCodename), "ro.vendor.qti.soc_name",
                "Qualcomm's platform codename."),
            Row("CPU", cpuLine(f.clusters),
                "cpufreq policy*/related_cpus, cpuinfo_max_freq",
                "Each cluster's core count and top clock, from the kernel."),
            Row("GPU", gpuLine(f.gpuModel, f.gpuMaxMhz),
                "kgsl-3d0/gpu_model, max_clock_mhz",
                "The GPU's own name and its top clock."),
        )

        val memory = listOf(
            Row("Installed", f.memTotalBytes?.let { total ->
                installedGb(total)?.let { "$it GB, ${gib(total)} GB usable" } ?: "${gib(total)} GB usable"
            }, "/proc/meminfo MemTotal",
                "Usable is what Android sees after the system reserves its share; installed is the next standard size up."),
            Row("Type", memoryType(f.ddrMaxKhz),
                "bus_dcvs/DDR/hw_max_freq",
                "Worked out from the top memory speed: past 6,400 MT/s it can only be LPDDR5X. Slower memory isn't named, because the speed alone can't tell the types apart."),
            Row("Speed", f.ddrMaxKhz?.takeIf { it > 0 }?.let { khz ->
                "Up to ${group(mtps(khz))} MT/s (${group(khz / 1000)} MHz)"
            }, "bus_dcvs/DDR/hw_max_freq",
                "The memory clock's ceiling. Data moves twice per clock."),
        )

        val storage = listOf(
            Row("Chip", listOfNotNull(storageMaker(f.storageVendor), clean(f.storageModel))
                .joinToString(" ").ifEmpty { null },
                "/sys/block/sda/device/vendor, model",
                "Maker and part number, as the storage chip reports them."),
            Row("Standard", ufsVersion(f.ufsSpec)?.let { "UFS $it" },
                "ufshc device_descriptor/specification_version",
                "The UFS version the chip declares."),
            Row("Capacity", storageCapacity(f.storageSectors)?.let { cap ->
                "$cap GB (${f.storageSectors?.let { gb(512 * it) }} GB main area)"
            }, "/sys/block/sda/size",
                "The chip's size class, worked out from its main storage area. The rest holds the system's own partitions."),
            Row("Wear", storageWear(f.ufsLifeA, f.ufsLifeB, f.ufsEol)?.let { w ->
                "${w.word}: ${w.used.replaceFirstChar { it.lowercase() }}"
            }, "ufshc health_descriptor/life_time_estimation_a, _b",
                "UFS chips report their own wear only in 10 % steps; PULSE shows the more worn of the two counters."),
            Row("Written", written(f.dataWrittenKb)?.let { "$it since setup" },
                "/sys/fs/f2fs/<data>/lifetime_write_kbytes",
                "Everything written to the data partition since the device was set up or last reset, counted by the filesystem."),
            Row("Firmware", clean(f.storageRev),
                "/sys/block/sda/device/rev", "The storage chip's own firmware revision."),
        )

        val battery = listOf(
            Row("Design capacity", f.batteryDesignUah?.takeIf { it > 0 }?.let { "${group(it / 1000)} mAh" },
                "power_supply/battery/charge_full_design",
                "What the battery's fuel gauge says the cell was built to hold."),
            Row("Holds now", battery(f.batteryFullUah, f.batteryDesignUah, f.batteryCycles)?.let { b ->
                "${group(b.fullMah.toLong())} mAh (${pct1(b.percent)} %)"
            } ?: f.batteryFullUah?.takeIf { it > 0 }?.let { "${group(it / 1000)} mAh" },
                "power_supply/battery/charge_full",
                "The fuel gauge's latest estimate of a full charge."),
            Row("Charge cycles", f.batteryCycles?.takeIf { it >= 0 }?.toString(),
                "power_supply/battery/cycle_count",
                "Counted by the battery's fuel gauge."),
            Row("Chemistry", listOfNotNull(
                clean(f.batteryTech),
                f.batteryVmaxUv?.takeIf { it > 0 }?.let { "${volts3(it)} V max" },
            ).joinToString(", ").ifEmpty { null },
                "power_supply/battery/technology, voltage_max",
                "Cell type and its full-charge voltage."),
        )

        val radios = listOf(
            Row("USB-C data", usbSpeed(f.usbMaxSpeed),
                "/sys/class/udc/*/maximum_speed",
                "The fastest USB mode the port's controller supports."),
            Row("Bluetooth chip", clean(f.btChip)?.let { "Qualcomm, codename $it" },
                "persist.vendor.qcom.bluetooth.soc", "The radio chip's codename."),
            Row("Wi-Fi driver", clean(f.wifiDriver),
                "vendor.wlan.driver.version", "The Wi-Fi driver build."),
        )

        val software = listOf(
            Row("Firmware", clean(f.firmware)?.let { fw ->
                f.buildTimeMs?.takeIf { it > 0 }?.let { "$fw, built ${isoDate(it)}" } ?: fw
            }, "ro.build.display.id", "The maker's firmware build."),
            Row("Android", clean(f.android)?.let { ver ->
                clean(f.securityPatch)?.let { "$ver, security patch $it" } ?: ver
            }, "ro.build.version.release, security_patch",
                "Android version and security patch level."),
            Row("Kernel", kernelVersion(f.kernel), "uname -r",
                "The Linux kernel version."),
        )

        return listOf(
            Section("Chip", chip),
            Section("Memory", memory),
            Section("Storage", storage),
            Section("Display", displayRows(f.displays)),
            Section("Battery", battery),
            Section("Ports and radios", radios),
            Section("Software", software),
        )
    }

    // ── Display + identity ────────────────────────────────────────────────

    private fun displayRows(displays: List<DisplayRaw>): List<Row> {
        // An empty display list still yields one null row, so the section counts one unread row
        // instead of none.
        if (displays.isEmpty()) return listOf(
            Row("Resolution", null, "Display API", "Android didn't describe the screen."),
        )
        // The "Main"/"Second" prefixes are used only with more than one display. Every display
        // that isn't main is labelled "Second".
        val paired = displays.size > 1
        return buildList {
            displays.forEach { d ->
                val prefix = if (!paired) "" else if (d.main) "Main " else "Second "
                // The base label's first letter is lowered after a prefix unless its second letter
                // is upper case. So "Resolution" becomes "Main resolution", while "HDR" stays
                // "Main HDR".
                fun label(base: String): String =
                    if (prefix.isEmpty() || base.getOrNull(1)?.isUpperCase() == true) prefix + base
                    else prefix + base.replaceFirstChar { it.lowercase() }

                add(Row(label("Resolution"), resolution(d.widthPx, d.heightPx), "Display.getMode()",
                    "Pixels across and down, from the Android display API."))
                add(Row(label("Refresh modes"), hzList(d.modesHz), "Display.getSupportedModes()",
                    "Every rate the panel offers. These are the rates PULSE can run it at."))
                add(Row(label("HDR"), hdrList(d.hdrTypes), "Display.getHdrCapabilities()",
                    "HDR formats the panel declares."))
                // PanelId may return null, and each panel row below is added only for the parts it
                // does describe.
                val panel = PanelId.describe(d.panelName)
                val panelSrc = "the panel's own name: \"${d.panelName}\""
                panel?.type?.let { type ->
                    add(Row(label("Panel type"), type, "EDID + display driver: $panelSrc",
                        "The kind of screen, from the name the panel reports."))
                }
                panel?.chip?.let { chip ->
                    add(Row(label("Panel chip"), listOfNotNull(panel.chipMaker, chip).joinToString(" "),
                        "EDID + display driver: $panelSrc",
                        (if (panel.chipMaker != null)
                            "The display driver chip built into the panel, and who makes that chip."
                        else "The display driver chip built into the panel.") +
                            if (panelMakerOf(d) == null) " The panel doesn't report who made its glass." else ""))
                }
                panel?.model?.let { model ->
                    add(Row(label("Panel model"), model, "EDID + display driver: $panelSrc",
                        "The name the panel reports for itself."))
                }
                val maker = panelMakerOf(d)
                // A maker row appears when a maker is known. For the main display it also appears,
                // with a null value, when the panel name gave nothing, so the gap shows as unread.
                if (maker != null || (panel == null && d.main)) {
                    val src = if (panel?.maker != null) "EDID + display driver: $panelSrc"
                        else "DeviceProductInfo manufacturer ID" + (d.pnpId?.let { " = $it" } ?: "")
                    val note = if (maker == null) "The panel reports a placeholder ID instead of a real maker."
                        else "The maker the panel reports."
                    add(Row(label("Panel maker"), maker, src, note))
                }
            }
        }
    }

    fun deviceName(manufacturer: String?, model: String?): String {
        val m = DeviceLabel.modelName(model)
        val raw = manufacturer?.trim()?.takeIf { it.isNotEmpty() && it.lowercase() != UNKNOWN }
        val maker = raw?.let { MAKER_BRANDS[it.lowercase()] ?: it }
            ?.let { if (it.length > 4 && it.uppercase() != it) it else it.uppercase() }
        return when {
            // This skips the maker when the model already starts with it, so the name doesn't
            // repeat.
            maker != null && m != null && !m.startsWith(maker, ignoreCase = true) -> "$maker $m"
            m != null -> m
            maker != null -> maker
            else -> "This device"
        }
    }

    // ── Memory ────────────────────────────────────────────────────────────

    fun ramLine(totalBytes: Long?, ddrMaxKhz: Long?): String? {
        val gb = installedGb(totalBytes ?: return null) ?: return null
        val type = memoryType(ddrMaxKhz)
        return listOfNotNull("$gb GB", type).joinToString(" ")
    }

    /**
     * Usable bytes rounded up to the next standard RAM size. `null` when not
     * positive or past 64 GB.
     */
    fun installedGb(totalBytes: Long): Int? {
        if (totalBytes <= 0) return null
        // This returns the first standard size whose GiB count covers the total. For example, 11.2
        // GiB usable gives 12. Anything over 64 GiB returns null.
        return RAM_SIZES.firstOrNull { it.toLong() * GIB >= totalBytes }
    }

    /** The memory bus data rate. DDR moves twice per `hw_max_freq` clock. */
    fun mtps(khz: Long): Long = khz / 500

    fun memoryType(ddrMaxKhz: Long?): String? {
        val mts = ddrMaxKhz?.let { mtps(it) } ?: return null
        // Only LPDDR5X runs past 6,400 MT/s; below that the speed alone can't name
        // the type.
        return if (mts > 6400) "LPDDR5X" else null
    }

    // ── Storage ───────────────────────────────────────────────────────────

    /**
     * The capacity class of the main storage area: the smallest power-of-two size in
     * decimal gigabytes, from 16 up to 8192, that holds the reported bytes. `null`
     * without a reading.
     */
    fun storageCapacity(sectors: Long?): Int? {
        val bytes = sectors?.takeIf { it > 0 }?.let { it * 512 } ?: return null
        var gb = 16L
        // This doubles from 16 until the size holds the bytes. For example, 250,000,000,000 bytes
        // steps 16, 32, 64, 128, 256 and returns 256. It stops at 8192 even when the chip is
        // larger.
        while (gb * 1_000_000_000 < bytes && gb < 8192) gb *= 2
        return gb.toInt()
    }

    fun ufsVersion(spec: String?): String? {
        val v = hexOrDec(spec) ?: return null
        if (v <= 0) return null
        // The specification version packs the major version in the high byte and the minor in the
        // next nibble, so 0x310 reads as major 3, minor 1, giving "3.1". A major outside 1..9
        // returns null.
        val major = v shr 8
        val minor = (v shr 4) and 0xF
        return if (major in 1..9) "$major.$minor" else null
    }

    /**
     * The more worn of the two UFS life-time counters as a word, with the pre-EOL
     * level able to worsen the health. Returns null without any valid step.
     */
    fun storageWear(lifeA: String?, lifeB: String?, eol: String?): StorageWear? {
        // Counter values outside 1..11 are dropped. If neither counter survives, the whole result
        // is null.
        val steps = listOfNotNull(hexOrDec(lifeA), hexOrDec(lifeB)).filter { it in 1..11 }
        val worst = steps.maxOrNull() ?: return null
        // A missing or unreadable pre-EOL level counts as 0 and leaves the health as the counters
        // set it.
        val eolLevel = hexOrDec(eol) ?: 0
        var health = when {
            worst >= 9 -> Health.POOR
            worst >= 6 -> Health.FAIR
            else -> Health.GOOD
        }
        // A pre-EOL level of 3 or more always forces POOR. Level 2 only lowers GOOD to FAIR and
        // never improves POOR.
        if (eolLevel >= 3) health = Health.POOR
        else if (eolLevel == 2 && health == Health.GOOD) health = Health.FAIR
        val word = when (worst) {
            1 -> "Nearly new"
            2, 3 -> "Lightly worn"
            4, 5 -> "Some wear"
            6, 7, 8 -> "Well worn"
            9, 10 -> "Near end of life"
            else -> "Past rated life"
        }
        val exact = when (worst) {
            1 -> "Under 10 % of rated life used"
            11 -> "Past its rated life"
            else -> "${(worst - 1) * 10}–${worst * 10} % of rated life used"
        }
        return StorageWear(worst, health, word, exact)
    }

    fun written(kb: Long?): String? {
        val valid = kb?.takeIf { it >= 0 } ?: return null
        // The counter is in KiB; show it in decimal units.
        val bytes = valid * 1024
        return when {
            // The count is in KiB, converted to decimal units. For example, 1,500,000,000 KiB is
            // 1.536e12 bytes, shown as "1.5 TB". Zero gives "0 MB".
            bytes >= 1_000_000_000_000 -> "%.1f TB".format(Locale.US, bytes / 1e12)
            bytes >= 1_000_000_000 -> "${group((bytes / 1e9).roundToLong())} GB"
            else -> "${group((bytes / 1e6).roundToLong())} MB"
        }
    }

    // ── Battery ───────────────────────────────────────────────────────────

    fun battery(fullUah: Long?, designUah: Long?, cycles: Int?): Battery? {
        val full = fullUah?.takeIf { it > 0 } ?: return null
        val design = designUah?.takeIf { it > 0 } ?: return null
        // The percentage can pass 100 when the gauge's full estimate exceeds design. For example,
        // 4,500,000 µAh against 5,000,000 µAh gives 90, which is GOOD.
        val pct = full * 100f / design
        val health = when {
            pct >= 90 -> Health.GOOD
            pct >= 80 -> Health.FAIR
            else -> Health.POOR
        }
        // mAh figures truncate: 4,999,999 µAh becomes 4,999 mAh.
        return Battery(pct, health, (full / 1000).toInt(), (design / 1000).toInt(),
            cycles?.takeIf { it >= 0 })
    }

    /**
     * The charger's live USB input power plus the negotiated contract. `null` when
     * the plug state is unknown; unreadable pieces stay null.
     */
    fun charger(live: Live): Charger? {
        val plugged = live.plugged ?: return null
        if (!plugged) return Charger(plugged = false, full = false,
            watts = null, volts = null, amps = null, type = null)
        // Readings of 1 V or less are treated as unreadable and leave volts, and so watts, null.
        val volts = live.usbVoltageUv?.takeIf { it > 1_000_000 }?.let { it / 1e6f }
        // The current is taken as an absolute value, so a reading of either sign gives positive
        // amps. Zero is dropped.
        val amps = live.usbCurrentUa?.let { kotlin.math.abs(it) }?.takeIf { it > 0 }?.let { it / 1e6f }
        val contractVolts = live.contractUv?.takeIf { it > 1_000_000 }?.let { it / 1e6f }
        val contractAmps = live.contractUa?.takeIf { it > 0 }?.let { it / 1e6f }
        return Charger(
            plugged = true,
            full = live.full,
            watts = if (volts != null && amps != null) volts * amps else null,
            volts = volts,
            amps = amps,
            type = usbType(live.usbType),
            // The contract shows only when both its voltage and current are known.
            contractVolts = contractVolts?.takeIf { contractAmps != null },
            contractAmps = contractAmps?.takeIf { contractVolts != null },
        )
    }

    /** The bracketed, active entry of a usb_type list, with a readable name when one is known. */
    fun usbType(raw: String?): String? {
        // Only the first bracketed entry counts. For example, "SDP [PD] C" yields "PD", shown as
        // "USB PD". A list with no brackets returns null.
        val active = raw?.let { Regex("\\[([^\\]]+)]").find(it)?.groupValues?.get(1) }?.trim() ?: return null
        if (active.equals("Unknown", ignoreCase = true)) return null
        // Lookup is case-insensitive. An unlisted type is shown as reported.
        return USB_TYPE_NAMES[active.uppercase()] ?: active
    }

    /** Fan duty as a percentage of its PWM period; null without both readings. */
    fun fanPercent(duty: Long?, period: Long?): Int? {
        if (duty == null) return null
        val p = period?.takeIf { it > 0 } ?: return null
        // A duty above the period, or a negative one, is clamped into 0..100. For example, 128 of
        // 255 gives 50.
        return (100 * duty / p).toInt().coerceIn(0, 100)
    }

    // ── CPU · GPU ─────────────────────────────────────────────────────────

    /** Each cluster's core count and top clock in GHz. */
    fun cpuLine(clusters: List<Cluster>): String? {
        // Clusters sort by top clock, slowest first. Only the first part names the unit, for
        // example "4 cores to 2.02 GHz, 3 to 2.80 GHz".
        val parts = clusters.filter { it.cores > 0 && it.maxKhz > 0 }
            .sortedBy { it.maxKhz }
            .mapIndexed { i, c ->
                val ghz = "%.2f".format(Locale.US, c.maxKhz / 1e6)
                val n = if (i == 0) "${c.cores} ${if (c.cores == 1) "core" else "cores"}" else "${c.cores}"
                "$n to $ghz GHz"
            }
        return parts.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }

    fun gpuLine(model: String?, maxMhz: String?): String? {
        // This puts a space between the leading letters and the first digit, so "Adreno740"
        // becomes "Adreno 740".
        val name = clean(model)?.replace(Regex("^([A-Za-z]+)(\\d)"), "$1 $2")
        // A clock that isn't a plain decimal number is dropped.
        val mhz = maxMhz?.trim()?.toLongOrNull()?.takeIf { it > 0 }
        return when {
            name != null && mhz != null -> "$name, up to ${group(mhz)} MHz"
            name != null -> name
            mhz != null -> "Up to ${group(mhz)} MHz"
            else -> null
        }
    }

    /** SKU and revision in one line. */
    fun variant(sku: String?, revision: String?): String? {
        val s = clean(sku)
        val r = clean(revision)
        return when {
            s != null && r != null -> "$s, revision $r"
            s != null -> s
            r != null -> "Revision $r"
            else -> null
        }
    }

    /** "SKHYNIX" vendor words into the maker's usual name. */
    fun storageMaker(vendor: String?): String? {
        val v = clean(vendor) ?: return null
        // Spaces and case are ignored, so "SK HYNIX" and "skhynix" both match.
        return STORAGE_MAKERS[v.uppercase().replace(" ", "")] ?: v
    }

    // ── Radios ────────────────────────────────────────────────────────────

    fun usbSpeedShort(maximumSpeed: String?): String? = usbSpeed(maximumSpeed)?.substringAfter(", ")

    /** maximum_speed value → "High Speed, 480 Mbps". */
    fun usbSpeed(maximumSpeed: String?): String? {
        return when (maximumSpeed?.trim()?.lowercase()) {
            "full-speed" -> "Full Speed, 12 Mbps"
            "high-speed" -> "High Speed, 480 Mbps"
            "super-speed" -> "SuperSpeed, 5 Gbps"
            "super-speed-plus" -> "SuperSpeed+, 10 Gbps"
            else -> null
        }
    }

    // ── Display ───────────────────────────────────────────────────────────

    /** The resolution with the larger edge first, whatever the orientation. */
    fun resolution(w: Int, h: Int): String? {
        if (w <= 0 || h <= 0) return null
        // The larger edge goes first, so a portrait mode of 1080 × 2400 shows as "2400 × 1080".
        return "${maxOf(w, h)} × ${minOf(w, h)}"
    }

    fun hzList(modes: List<Float>): String? {
        // Rates are rounded and de-duplicated, so 59.94 and 60.0 both show as 60. Non-positive
        // rates are dropped.
        val hz = modes.filter { it > 0 }.map { it.roundToInt() }.distinct().sorted()
        return when (hz.size) {
            0 -> null
            1 -> "${hz[0]} Hz"
            else -> "${hz.dropLast(1).joinToString(", ")} and ${hz.last()} Hz"
        }
    }

    private val HDR_NAMES = mapOf(
        Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION to "Dolby Vision",
        Display.HdrCapabilities.HDR_TYPE_HDR10 to "HDR10",
        Display.HdrCapabilities.HDR_TYPE_HLG to "HLG",
        Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS to "HDR10+",
    )
    fun hdrList(types: List<Int>): String {
        // Types without a name in HDR_NAMES are dropped silently. An empty result reads "None
        // declared" and is never null, so this row always counts as read.
        val names = types.distinct().sorted().mapNotNull { HDR_NAMES[it] }
        return if (names.isEmpty()) "None declared" else names.joinToString(", ")
    }

    /** The panel's maker: from its reported name when known, else from its PnP ID. */
    private fun panelMakerOf(d: DisplayRaw): String? {
        PanelId.describe(d.panelName)?.maker?.let { return it }
        return panelMaker(d.pnpId)
    }

    /** A one-line note on who made the panel. */
    fun panelMakerNote(d: DisplayRaw?): String {
        val maker = d?.let { panelMakerOf(it) }
        return when {
            maker != null -> "Panel by $maker."
            PanelId.describe(d?.panelName) != null -> "The panel doesn't report who made its glass."
            d?.pnpId != null -> "The panel reports a placeholder maker ID, so its maker isn't shown."
            else -> "The panel doesn't report its maker."
        }
    }

    /** A 3-letter PnP id as a maker name.
     *  "QCM" is a placeholder, names no manufacturer and is not translated. */
    fun panelMaker(pnpId: String?): String? {
        // "QCM" is filtered out here, so panelMakerNote tells it apart from a missing ID only
        // through pnpId being non-null.
        val id = pnpId?.trim()?.uppercase()?.takeIf { it.isNotEmpty() && it != "QCM" } ?: return null
        // Unlisted IDs are shown as the raw three letters.
        return PANEL_MAKERS[id] ?: id
    }

    /** "6.1.134-android14-g5d396cb680f5-ab13824668" → "6.1.134". */
    fun kernelVersion(raw: String?): String? = clean(raw)?.substringBefore('-')?.takeIf { it.isNotEmpty() }

    // ── Formatting primitives ─────────────────────────────────────────────

    private const val UNKNOWN = "unknown"
    private const val GIB = 1024L * 1024 * 1024

    /** Standard RAM sizes in GB; installed memory is the smallest one that fits. */
    private val RAM_SIZES = listOf(2, 3, 4, 6, 8, 10, 12, 16, 18, 20, 24, 32, 48, 64)

    private val MAKER_BRANDS = mapOf("moorechip" to "Retroid")

    private val STORAGE_MAKERS = mapOf(
        "SKHYNIX" to "SK hynix", "HYNIX" to "SK hynix",
        "SAMSUNG" to "Samsung", "KIOXIA" to "KIOXIA", "TOSHIBA" to "Toshiba",
        "MICRON" to "Micron", "WDC" to "Western Digital", "YMTC" to "YMTC",
    )
    private val USB_TYPE_NAMES = mapOf(
        "PD" to "USB PD", "PD_PPS" to "USB PD (PPS)", "PD_DRP" to "USB PD",
        "DCP" to "USB charger", "CDP" to "USB port", "SDP" to "USB port",
        "C" to "USB-C", "UFCS" to "UFCS",
    )
    private val PANEL_MAKERS = mapOf(
        "SDC" to "Samsung Display", "BOE" to "BOE", "CSO" to "CSOT", "TMA" to "Tianma",
        "VXN" to "Visionox", "AUO" to "AU Optronics", "LGD" to "LG Display",
        "SHP" to "Sharp", "JDI" to "JDI",
    )

    /** Trimmed, or null when blank or "unknown". */
    private fun clean(s: String?): String? {
        val t = s?.trim() ?: return null
        return t.takeIf { it.isNotEmpty() && !it.equals(UNKNOWN, ignoreCase = true) }
    }

    /** "0x2b0" and "688" both read. */
    private fun hexOrDec(s: String?): Int? {
        val t = s?.trim()?.lowercase() ?: return null
        // A "0x" prefix reads as hex and anything else as decimal. Malformed text returns null.
        return if (t.startsWith("0x")) t.drop(2).toIntOrNull(16) else t.toIntOrNull()
    }

    /**
     * Locale.US keeps the comma grouping and the "." decimals the same on every device.
     */
    fun group(v: Long): String = String.format(Locale.US, "%,d", v)

    /**
     * This is binary GiB, while gb() below uses decimal units.
     */
    private fun gib(bytes: Long): String = "%.1f".format(Locale.US, bytes / GIB.toDouble())
    private fun gb(bytes: Long): String = "%.0f".format(Locale.US, bytes / 1e9)

    fun pct1(v: Float): String = "%.1f".format(Locale.US, v)

    private fun volts3(uv: Long): String =
        "%.3f".format(Locale.US, uv / 1e6).trimEnd('0').trimEnd('.')

    private fun isoDate(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))
}
