package com.dordenia.pulse.model

/** The [DeviceProfile] of each supported handheld, looked up by SoC model or device model. */
object DeviceProfiles {
    /** Any device without its own row. */
    val GENERIC = DeviceProfile(
        name = "Generic",
        fanReleaseMode = 4,
        primeIsVendorFloored = false,
        appliesOdinPowerTuning = false,
        capMechanism = CapMechanism.GAME_MODE_CUSTOM,
        panelRates = listOf(60),
    )

    /** Snapdragon 8 Elite handhelds (AYN Odin 3 family). */
    val ELITE = GENERIC.copy(
        name = "Snapdragon 8 Elite",
        appliesOdinPowerTuning = true,
        panelRates = listOf(60, 90, 120),
        controllerRails = setOf(
            ControllerRail.LATE_FRAME, ControllerRail.KNEE_MEMORY, ControllerRail.THERMAL_BUDGET,
            ControllerRail.ANDROID_THERMAL, ControllerRail.POWER_TARGET,
        ),
        holdsSessionGovernor = true,
    )

    /** Snapdragon 8 Gen 2 handhelds (AYN Thor, Retroid Pocket 6). */
    val GEN2 = GENERIC.copy(
        name = "Snapdragon 8 Gen 2",
        panelRates = listOf(60, 120),
        controllerRails = setOf(ControllerRail.LATE_FRAME, ControllerRail.THERMAL_BUDGET),
    )

    /**
     * Keys are uppercase, matched against the trimmed, uppercased SoC model.
     */
    private val BY_SOC = mapOf(
        "SM8750" to ELITE, "SM8750P" to ELITE,
        "SM8550" to GEN2, "QCS8550" to GEN2,
    )

    /** Models with two internal panels, where only display 0 is driven. */
    private val DUAL_INTERNAL_MODELS = setOf("Thor", "AYN Thor")

    /**
     * Null or unknown SoC models get GENERIC; " sm8750 " gives ELITE.
     */
    fun forSoc(socModel: String?): DeviceProfile = BY_SOC[socModel?.trim()?.uppercase()] ?: GENERIC

    /**
     * Trimmed, case-insensitive, whole-name match: "thor" matches, "Thor Lite" does not.
     */
    fun hasDualInternalDisplays(model: String): Boolean =
        DUAL_INTERNAL_MODELS.any { it.equals(model.trim(), ignoreCase = true) }
}
