/*
 * Tests drive TunerViewModel through the same AppContainer wiring the app uses, then check the
 * result in three places: view-model state, stored settings or per-app configs, and the sysfs
 * nodes and settings held by DeviceStandIn. Each action runs asynchronously, so tests poll with
 * waitUntil rather than asserting straight after a call. Setup resets DeviceStandIn before
 * building the container, and waits until the view model has loaded its policies and system
 * controls.
 */
package com.dordenia.pulse.ui

import com.dordenia.pulse.AppContainer
import com.dordenia.pulse.DeviceStandIn
import com.dordenia.pulse.data.GovernorController
import com.dordenia.pulse.model.PerAppConfig
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.waitUntil
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Tune page's controls (manual caps, tiers, governor, floors, GPU lock, power target, prime limit, display, game setups) through the view model, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TunerViewModelTest {
    private lateinit var container: AppContainer
    private lateinit var vm: TunerViewModel
    /**
     * Root of the per-policy CPU frequency nodes; policy0 and policy6 are the clusters these tests
     * check.
     */
    private val cpufreq = "/sys/devices/system/cpu/cpufreq"
    /**
     * Root of the GPU nodes whose min_pwrlevel and max_pwrlevel the floor, lock and power-target
     * tests read.
     */
    private val kgsl = "/sys/class/kgsl/kgsl-3d0"

    @Before
    fun setUp() {
        // Resetting first means each test starts from the same node values, regardless of what an
        // earlier test wrote.
        DeviceStandIn.reset()
        container = AppContainer(RuntimeEnvironment.getApplication())
        vm = TunerViewModelFactory(container.repository, container.settingsStorage, container.perAppConfigStorage, container.refreshRateController)
            .create(TunerViewModel::class.java)
        // Tests index policies and currentValues straight away, so they need all three policies
        // and the system controls loaded first.
        waitUntil { vm.state.value.policies.size == 3 && vm.systemControls.value != null }
    }

    /**
     * Takes the first emission of the settings flow, which gives the stored values at this moment.
     */
    private fun settings() = runBlocking { container.settingsStorage.settings.first() }
    private fun node(path: String) = DeviceStandIn.node(path)

    @Test
    fun aManualCapIsAppliedAndShownAsCustom() {
        val little = vm.state.value.policies.first()
        // This only edits the pending value in state. Waiting for it to appear before applyCurrent
        // ensures the apply picks up 2 400 000.
        vm.setPolicyValue(little, 2_400_000)
        waitUntil { vm.state.value.currentValues[0] == 2_400_000 }
        vm.applyCurrent()
        waitUntil { node("$cpufreq/policy0/scaling_max_freq") == "2400000" && vm.state.value.message != null }
        assertTrue(vm.state.value.message!!.startsWith("Applied manual clocks"))
        // actualValues hold what was read back from the node, unlike the pending currentValues.
        waitUntil { vm.state.value.actualValues[0] == 2_400_000 }
        assertEquals(PowerTier.CUSTOM, vm.activeTier.value)
        // Clocks applied by hand are what Custom brings back.
        waitUntil { runBlocking { container.repository.tierProfile(PowerTier.CUSTOM) }?.maxFrequencies?.get(0) == 2_400_000 }
    }

    @Test
    fun aTierAppliesAndCustomComesBackWithItsSideControls() {
        vm.applyTier(PowerTier.POWER_SAVING)
        waitUntil { vm.state.value.message == "Power saving applied" }
        assertEquals("Power saving", settings().activeTierLabel)
        // Power saving caps policy6 at 2438400, the same cap the 60 % power target produces below.
        assertEquals("2438400", node("$cpufreq/policy6/scaling_max_freq"))
        // Custom without saved clocks is refused with a note.
        vm.applyTier(PowerTier.CUSTOM)
        waitUntil { vm.state.value.message?.startsWith("Nothing saved for Custom") == true }
    }

    @Test
    fun governorIsSetAndReadBack() {
        vm.setGovernor(GovernorController.OPTIONS.first { it.label == "Power Save" })
        waitUntil { node("$cpufreq/policy6/scaling_governor") == "powersave" }
        assertEquals("powersave", node("$cpufreq/policy0/scaling_governor"))
    }

    @Test
    fun quickEditsOfAGameSetupAreAllKept() {
        runBlocking { container.perAppConfigStorage.upsert(PerAppConfig("com.game.a", binding = PerAppConfig.AUTO_TDP, fpsTarget = 30)) }
        // Two edits are issued back to back without waiting. The config only disappears if the
        // second edit builds on the first one's result instead of on a stale copy.
        vm.setPerAppBinding("com.game.a", null)
        vm.setPerAppFpsTarget("com.game.a", null)
        waitUntil { runBlocking { container.perAppConfigStorage.configs.first() }.isEmpty() }
    }

    @Test
    fun floorsAndTheGpuLockReachTheNodesAndAreStored() {
        vm.setCpuFloorPercent(50)
        waitUntil { node("$cpufreq/policy0/scaling_min_freq") == "1785600" && settings().cpuFloorPercent == 50 }
        assertEquals("1017600", node("$cpufreq/policy6/scaling_min_freq"))
        vm.setGpuFloorPercent(50)
        // Each floor is written to the nodes and also kept in settings, so the test waits on both.
        waitUntil { node("$kgsl/min_pwrlevel") == "6" && settings().gpuFloorPercent == 50 }
        vm.setGpuLocked(true)
        waitUntil { vm.state.value.message == "GPU locked at 1200 MHz" }
        // Locking pins min_pwrlevel at 0 and clears the stored GPU floor to 0.
        assertEquals("0", node("$kgsl/min_pwrlevel"))
        waitUntil { settings().gpuLocked && settings().gpuFloorPercent == 0 }
        vm.setGpuLocked(false)
        // After the lock is released, min_pwrlevel becomes 8, not the 6 that the earlier 50 %
        // floor set.
        waitUntil { node("$kgsl/min_pwrlevel") == "8" && !settings().gpuLocked }
    }

    @Test
    fun powerTargetAndPrimeLimitCapTheClusters() {
        // The value is written to storage directly, so the view model must see it through its
        // settings flow before the target is enabled.
        runBlocking { container.settingsStorage.put(container.settingsStorage.powerTargetPercentKey, 60) }
        waitUntil { vm._powerTargetPercent.value == 60 }
        vm.setPowerTargetEnabled(true)
        // 60 % of 1200 MHz is 720 MHz: the GPU is capped at 700 MHz, level 5, after the clusters.
        waitUntil { node("$cpufreq/policy6/scaling_max_freq") == "2438400" && settings().powerTargetEnabled && node("$kgsl/max_pwrlevel") == "5" }
        vm.setPowerTargetEnabled(false)
        waitUntil { node("$cpufreq/policy6/scaling_max_freq") == "4320000" }
        vm.setPrimeCoreBoostLimited(true)
        waitUntil { node("$cpufreq/policy6/scaling_max_freq") == "4089600" && settings().primeCoreBoostLimited }
        // Off gives back the cap from before the limit, not the limit read back.
        waitUntil { vm.state.value.currentValues[6] == 4_089_600 }
        vm.setPrimeCoreBoostLimited(false)
        waitUntil { node("$cpufreq/policy6/scaling_max_freq") == "4320000" && !settings().primeCoreBoostLimited }
    }

    @Test
    fun refreshRateAndResolutionScaleChangeTheDisplay() {
        vm.setRefreshRate(90)
        waitUntil { vm.systemControls.value?.rr == 90 }
        assertEquals("90", DeviceStandIn.setting("system", "peak_refresh_rate"))
        vm.setResolutionScale(75)
        waitUntil { vm.resolutionScale.value == 75 }
        // A 75 % scale gives a window size of 810x1440 in the wm_size file.
        assertEquals("810x1440", File(DeviceStandIn.state, "wm_size").readText().trim())
    }
}
