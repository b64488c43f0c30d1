package com.dordenia.pulse.data

import android.content.Context
import android.os.Build
import com.dordenia.pulse.model.CpuPolicyInfo
import com.dordenia.pulse.model.FloorPlan
import com.dordenia.pulse.model.PerformanceProfile
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.model.ProfileSource
import com.dordenia.pulse.model.ProfileStateResolver
import com.dordenia.pulse.model.TunerState
import com.dordenia.pulse.root.PServerSysfsReader
import com.dordenia.pulse.root.RootSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

fun mergeImportedProfiles(
    currentProfiles: List<PerformanceProfile>,
    defaultBundledProfiles: List<PerformanceProfile>,
    importedProfiles: List<PerformanceProfile>,
): ImportedProfileMerge {
    val currentById = currentProfiles.associateBy { it.id }
    val defaultBundledById = defaultBundledProfiles.associateBy { it.id }
    val restoredBundledProfileIds = linkedSetOf<String>()
    // New imports are numbered after the existing profiles, so with 5 current profiles they get
    // order 5, 6 and so on.
    var nextNewProfileOrder = currentProfiles.size

    val mergedProfiles = importedProfiles.map { imported ->
        when {
            // The bundled check comes first, so an id that is both bundled and current keeps its
            // BUNDLED source.
            defaultBundledById[imported.id] != null -> {
                // An import matching a bundled default updates that bundled row in place, adopting only the
                // imported name and frequencies.
                val bundled = defaultBundledById.getValue(imported.id)
                restoredBundledProfileIds += bundled.id
                // A bundled profile that is missing from the current list is rebuilt from the
                // bundled default.
                val current = currentById[imported.id] ?: bundled
                current.copy(
                    name = imported.name,
                    maxFrequencies = imported.maxFrequencies,
                    source = ProfileSource.BUNDLED,
                    editsExistingBundledProfile = true,
                    isSynced = true,
                )
            }
            currentById[imported.id] != null -> {
                val current = currentById.getValue(imported.id)
                current.copy(
                    name = imported.name,
                    maxFrequencies = imported.maxFrequencies,
                    source = ProfileSource.USER,
                    editsExistingBundledProfile = false,
                    isSynced = true,
                )
            }
            else -> imported.copy(
                source = ProfileSource.USER,
                order = nextNewProfileOrder++,
                editsExistingBundledProfile = false,
                isSynced = true,
            )
        }
    }

    // Only imported profiles are returned; current profiles absent from the import are left out of
    // the list.
    return ImportedProfileMerge(
        profiles = mergedProfiles,
        restoredBundledProfileIds = restoredBundledProfileIds,
    )
}

/** What one apply did: whether the read-back matched, the shell's output and the read-back. */
data class ApplyOutcome(
    val verificationPassed: Boolean,
    val commandOutput: String?,
    val actualValues: Map<Int, Int>,
)

/**
 * The device's clocks and the saved setups: detects the frequency domains, writes caps through the
 * privileged shell and reads them back, and keeps the setups library (bundled tiers, user setups,
 * display order, import and export).
 */
class PerformanceRepository(
    context: Context,
    private val profileStorage: ProfileStorage,
    private val settingsStorage: SettingsStorage,
) {
    val detector = CpuPolicyDetector(PServerSysfsReader(context.applicationContext))
    val cpuFloorController = CpuFloorController()
    val gpuFloorController = GpuFloorController()

    @Volatile private var policies: List<CpuPolicyInfo>? = null
    private val refreshTicks = MutableStateFlow(0)

    /** The device's domains, detected once they are readable. */
    suspend fun policies(): List<CpuPolicyInfo> = policies ?: withContext(Dispatchers.IO) {
        detector.detectPolicies().also { if (it.isNotEmpty()) policies = it }
    }

    /** The stored state with the device's live read-back; re-read on [refresh]. */
    val state: Flow<TunerState> = observeStorageState(refreshTicks, profileStorage.state).map { storage ->
        val policies = policies()
        withContext(Dispatchers.IO) {
            val actual = detector.readCurrentMaxValues(policies)
            TunerState(
                policies = policies,
                currentValues = actual + storage.lastValues.filterKeys { id -> policies.any { it.id == id } },
                actualValues = actual,
                profiles = shownProfiles(storage, policies),
                selectedProfileId = storage.selectedProfileId,
                lastAppliedDisplayProfileId = storage.lastAppliedDisplayProfileId,
                isLoading = false,
                isPServerAvailable = RootSupport.isAvailable(),
            )
        }
    }

    fun refresh() {
        refreshTicks.value++
    }

    fun socModel(): String? = Build.SOC_MODEL.takeIf { it.isNotBlank() && it != Build.UNKNOWN }

    /**
     * Writes [values] as each policy's cap, pins the GPU floor as [gpuPlan] says, reads the caps
     * back and records them as the last applied values shown as [appliedDisplayProfileId].
     * [clearPerPolicyApplyCap] (stock) writes each policy's selectable max instead.
     */
    suspend fun applyValues(
        policies: List<CpuPolicyInfo>,
        values: Map<Int, Int>,
        clearPerPolicyApplyCap: Boolean,
        appliedDisplayProfileId: String,
        previousProfileUnresolved: Boolean,
        gpuPlan: FloorPlan.Apply,
    ): Result<ApplyOutcome> = runCatching {
        val wanted = if (clearPerPolicyApplyCap) policies.associate { it.id to it.selectableMaxFreq } else values
        val gpu = policies.firstOrNull { it.isGpu }
        val output = withContext(Dispatchers.IO) {
            check(RootSupport.isAvailable()) { "No privileged shell" }
            RootSupport.runRootStatements(capStatements(policies, wanted))
        }
        val capLevel = gpu?.let { g -> wanted[g.id]?.let { FloorPlan.levelForFreq(g, it) } }
        when (gpuPlan) {
            is FloorPlan.Apply.Hold -> {
                val pin = FloorPlan.gpuPin(gpuPlan.held, gpu, capLevel)
                if (pin == FloorPlan.GpuPin.None && gpu != null) {
                    withContext(Dispatchers.IO) { gpuFloorController.setFloorLevel(gpu.policyPath, FloorPlan.slowestLevel(gpu)) }
                } else {
                    reassertGpuPin(pin, gpu).getOrThrow()
                }
                settleFloorPins(policies, wanted, pin, appliedDisplayProfileId, gpuPlan, clearPerPolicyApplyCap).getOrThrow()
            }
            FloorPlan.Apply.Release -> if (gpu != null) {
                withContext(Dispatchers.IO) { gpuFloorController.setFloorLevel(gpu.policyPath, FloorPlan.slowestLevel(gpu)) }
            }
        }
        val actual = withContext(Dispatchers.IO) { detector.readCurrentMaxValues(policies) }
        if (previousProfileUnresolved) PulseLog.i(TAG, "applied values that match no setup as $appliedDisplayProfileId")
        profileStorage.saveLastApplied(wanted, appliedDisplayProfileId)
        refresh()
        ApplyOutcome(
            verificationPassed = wanted.all { (id, v) -> actual[id] == v },
            commandOutput = output?.takeIf { it.isNotBlank() },
            actualValues = actual,
        )
    }

    /** The caps last applied through [applyValues], by policy id. */
    suspend fun lastAppliedValues(): Map<Int, Int> = profileStorage.lastValues.first()

    /** Clocks applied by hand become the Custom tier's clocks. */
    suspend fun saveCustomValues(values: Map<Int, Int>) = profileStorage.saveCustomValues(values)

    suspend fun selectProfile(profileId: String?) {
        profileStorage.saveSelectedProfile(profileId)
    }

    /** After a reboot: the last applied values again, with the stored GPU and CPU floors. */
    suspend fun applyPersistedLastValuesOnBoot() {
        val stored = profileStorage.snapshot()
        if (stored.lastValues.isEmpty()) return
        val settings = settingsStorage.settings.first()
        val held = FloorPlan.ambientHeld(
            settings.gpuLocked, settings.gpuFloorPercent, settings.cpuFloorPercent, settings.autoTdpDefaultEnabled,
        )
        applyValues(
            policies = policies(),
            values = stored.lastValues,
            clearPerPolicyApplyCap = false,
            appliedDisplayProfileId = stored.lastAppliedDisplayProfileId ?: ProfileStateResolver.MANUAL_ID,
            previousProfileUnresolved = stored.lastAppliedDisplayProfileId == null,
            gpuPlan = FloorPlan.Apply.Hold(held, afterReboot = true),
        ).onFailure { PulseLog.e(TAG, "boot re-apply failed", it) }
    }

    /** The setup a tier applies: the bundled row for Max/Balanced/Power saving, the saved custom values for Custom. */
    suspend fun tierProfile(tier: PowerTier): PerformanceProfile? {
        val policies = policies()
        if (tier == PowerTier.CUSTOM) {
            val custom = profileStorage.customValues.first().takeIf { it.isNotEmpty() } ?: return null
            return PerformanceProfile(ProfileStateResolver.MANUAL_ID, tier.label, custom)
        }
        val id = bundledId(tier)
        return state.first().profiles.firstOrNull { it.id == id } ?: defaultBundledProfiles(policies).first { it.id == id }
    }

    /**
     * Applies [tier] as the tile and the monitor do: the tier's caps, with the saved Custom floors
     * for Custom and none for a preset. False when Custom has nothing saved.
     */
    suspend fun applyTier(tier: PowerTier): Boolean {
        val profile = tierProfile(tier) ?: return false
        val held = if (tier == PowerTier.CUSTOM) FloorPlan.Held.of(settingsStorage.customTuning.first()) else FloorPlan.Held.NONE
        applyValues(policies(), profile.maxFrequencies, false, ProfileStateResolver.MANUAL_ID, false, FloorPlan.Apply.Hold(held)).getOrThrow()
        if (tier != PowerTier.CUSTOM) withContext(Dispatchers.IO) { cpuFloorController.setFloor(policies(), 0) }
        return true
    }

    /** The shown setups as a JSON array. */
    suspend fun exportProfilesJson(): String =
        ProfileStorageCodec.json.encodeToString(ListSerializer(PerformanceProfile.serializer()), state.first().profiles)

    /**
     * Merges setups exported earlier: bundled ids are restored, matching ids updated, new ones
     * added after the current ones. Returns how many were imported.
     */
    suspend fun importProfilesJson(json: String): Int {
        val imported = ProfileStorageCodec.json.decodeFromString(ListSerializer(PerformanceProfile.serializer()), json)
        val stored = profileStorage.snapshot()
        val merge = mergeImportedProfiles(stored.storedProfiles, defaultBundledProfiles(policies()), imported)
        val mergedIds = merge.profiles.map { it.id }.toSet()
        profileStorage.saveProfiles(stored.storedProfiles.filter { it.id !in mergedIds } + merge.profiles)
        profileStorage.saveDeletedBundledProfileIds(stored.deletedBundledProfileIds - merge.restoredBundledProfileIds)
        if (stored.displayOrder.isNotEmpty()) {
            profileStorage.saveDisplayOrder(stored.displayOrder + merge.profiles.map { it.id }.filter { it !in stored.displayOrder })
        }
        return merge.profiles.size
    }

    /** Removes every setup, the bundled ones included, and the selection. */
    suspend fun deleteAllProfiles() {
        profileStorage.saveProfiles(emptyList())
        profileStorage.saveDeletedBundledProfileIds(BUNDLED_TIERS.map { bundledId(it) }.toSet())
        profileStorage.saveDisplayOrder(emptyList())
        profileStorage.saveSelectedProfile(null)
    }

    suspend fun setDisplayOrder(ids: List<String>) = profileStorage.saveDisplayOrder(ids)

    private fun shownProfiles(storage: StorageState, policies: List<CpuPolicyInfo>): List<PerformanceProfile> {
        val storedIds = storage.storedProfiles.map { it.id }.toSet()
        val bundled = defaultBundledProfiles(policies)
            .filter { it.id !in storage.deletedBundledProfileIds && it.id !in storedIds }
        return (bundled + storage.storedProfiles).sortedWith(ProfileOrderComparator()).applyDisplayOrder(storage.displayOrder)
    }

    /** Max, Balanced and Power saving for these policies: each cap at the tier's share of the max, on a real step. */
    fun defaultBundledProfiles(policies: List<CpuPolicyInfo>): List<PerformanceProfile> =
        BUNDLED_TIERS.mapIndexed { order, tier ->
            val percent = TIER_PERCENT.getValue(tier)
            val caps = policies.associate { p ->
                val target = p.selectableMaxFreq.toLong() * percent / 100
                p.id to (p.supportedFrequencies.filter { it <= target }.maxOrNull() ?: p.minFreq)
            }
            PerformanceProfile(bundledId(tier), tier.label, caps, ProfileSource.BUNDLED, order = order)
        }

    companion object {
        private const val TAG = "PulseRepo"
        private val BUNDLED_TIERS = listOf(PowerTier.MAX, PowerTier.BALANCED, PowerTier.POWER_SAVING)
        private val TIER_PERCENT = mapOf(PowerTier.MAX to 100, PowerTier.BALANCED to 80, PowerTier.POWER_SAVING to 60)

        fun bundledId(tier: PowerTier): String = "bundled_" + tier.name.lowercase()

        /** Each CPU policy's `scaling_max_freq`, and the GPU's `max_pwrlevel`, as shell lines. */
        fun capStatements(policies: List<CpuPolicyInfo>, values: Map<Int, Int>): List<String> =
            policies.flatMap { p ->
                val v = values[p.id] ?: return@flatMap emptyList()
                if (p.isGpu) {
                    val path = "${p.policyPath}/max_pwrlevel"
                    listOf("chmod 666 $path", "echo ${FloorPlan.levelForFreq(p, v)} > $path", "chmod 444 $path")
                } else {
                    val path = "${p.policyPath}/scaling_max_freq"
                    listOf("chmod 666 $path", "echo $v > $path", "chmod 644 $path")
                }
            }
    }
}

/**
 * Sorts by order ascending; compareValues ranks a null order before any non-null one.
 */
private class ProfileOrderComparator : Comparator<PerformanceProfile> {
    override fun compare(a: PerformanceProfile, b: PerformanceProfile): Int =
        compareValues(a.order, b.order)
}
