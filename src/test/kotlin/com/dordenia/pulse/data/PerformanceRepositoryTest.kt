/*
 * Exercises the container's PerformanceRepository against DeviceStandIn: what it detects, how
 * manual caps are written and checked, how the last values return after a rebuild, and how profile
 * import treats a repeated id. Nodes are read back with DeviceStandIn.node and stores through the
 * container, so tests check the written nodes as well as what was stored.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.AppContainer
import com.dordenia.pulse.DeviceStandIn
import com.dordenia.pulse.model.FloorPlan
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.model.ProfileStateResolver
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The repository on the stand-in: detection, manual caps and their read-back, and boot re-apply. */
@RunWith(RobolectricTestRunner::class)
class PerformanceRepositoryTest {
    private lateinit var container: AppContainer
    /**
     * A getter over container, so after the boot test replaces container it reaches the new
     * repository.
     */
    private val repo get() = container.repository

    @Before
    fun setUp() {
        DeviceStandIn.reset()
        container = AppContainer(RuntimeEnvironment.getApplication())
    }

    private val policy0 = "/sys/devices/system/cpu/cpufreq/policy0"
    private val policy6 = "/sys/devices/system/cpu/cpufreq/policy6"
    private val kgsl = "/sys/class/kgsl/kgsl-3d0"

    @Test
    fun detectsTheClustersAndTheGpuWithTheLinkUp() = runBlocking {
        val state = repo.state.first()
        // The GPU comes third, after CPU policies 0 and 6.
        assertEquals(listOf(0, 6, CpuPolicyDetector.GPU_POLICY_ID), state.policies.map { it.id })
        assertEquals(4_320_000, state.policies[1].selectableMaxFreq)
        assertEquals(1_200_000, state.policies[2].selectableMaxFreq)
        // The GPU's current value sits under 100, the same id the list above gives GPU_POLICY_ID.
        assertEquals(mapOf(0 to 3_532_800, 6 to 4_320_000, 100 to 1_200_000), state.actualValues)
        assertTrue(state.isPServerAvailable)
    }

    @Test
    fun aManualCapIsWrittenAndAFailedReadBackIsReported() = runBlocking {
        val policies = repo.policies()
        val manual = mapOf(0 to 2_400_000, 6 to 3_072_000, 100 to 1_200_000)
        // getOrThrow fails the test if the write itself returns a failure.
        repo.applyValues(policies, manual, false, ProfileStateResolver.MANUAL_ID, true, FloorPlan.Apply.Release).getOrThrow()
        assertEquals("3072000", DeviceStandIn.node("$policy6/scaling_max_freq"))
        // A node that will not take the write fails verification.
        java.io.File("$policy0/scaling_max_freq").apply { delete(); mkdir() }
        // The call still succeeds as a Result; the failed check shows only in verificationPassed.
        val outcome = repo.applyValues(policies, mapOf(0 to 1_996_800), false, ProfileStateResolver.MANUAL_ID, true, FloorPlan.Apply.Release).getOrThrow()
        assertFalse(outcome.verificationPassed)
    }

    @Test
    fun bootReappliesTheLastValuesWithTheStoredFloors() = runBlocking {
        val policies = repo.policies()
        val saving = repo.tierProfile(PowerTier.POWER_SAVING)!!
        repo.applyValues(policies, saving.maxFrequencies, false, saving.id, false, FloorPlan.Apply.Release).getOrThrow()
        // The floor is only stored here; the re-apply after the rebuild picks it up.
        container.settingsStorage.put(container.settingsStorage.gpuFloorPercentKey, 50)
        // Reboot: the nodes come back stock, the stores stay.
        DeviceStandIn.restoreNodes()
        // A fresh container reads the same stores over the restored nodes.
        container = AppContainer(RuntimeEnvironment.getApplication())
        assertEquals("4320000", DeviceStandIn.node("$policy6/scaling_max_freq"))
        repo.applyPersistedLastValuesOnBoot()
        assertEquals(saving.maxFrequencies[6].toString(), DeviceStandIn.node("$policy6/scaling_max_freq"))
        // 50 % of 1200 MHz pins 600 MHz (level 6), which is slower than the 700 MHz cap (level 5).
        assertEquals("6", DeviceStandIn.node("$kgsl/min_pwrlevel"))
    }

    @Test
    fun importedUserSetupsAreNotTakenForEditsOfBundledOnes() = runBlocking {
        // single fails the test if the id is missing or stored twice.
        fun mine() = runBlocking { container.profileStorage.snapshot() }.storedProfiles.single { it.id == "mine" }
        // First a new setup, then the same id again as an update of it.
        repo.importProfilesJson("""[{"id":"mine","name":"Mine","maxFrequencies":{"0":1996800}}]""")
        assertFalse(mine().editsExistingBundledProfile)
        repo.importProfilesJson("""[{"id":"mine","name":"Mine 2","maxFrequencies":{"0":2400000}}]""")
        assertEquals("Mine 2", mine().name)
        // An update of an imported id is still not marked as editing a bundled profile.
        assertFalse(mine().editsExistingBundledProfile)
    }
}
