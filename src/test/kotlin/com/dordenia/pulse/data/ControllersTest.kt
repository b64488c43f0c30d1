package com.dordenia.pulse.data

import com.dordenia.pulse.AppContainer
import com.dordenia.pulse.DeviceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The controllers on the stand-in: governor (A4), CPU floor (A5), GPU floor and lock (A6), refresh rate (A8), resolution scale (A9). */
@RunWith(RobolectricTestRunner::class)
class ControllersTest {
    private lateinit var container: AppContainer
    private val policies get() = runBlocking { container.repository.policies() }
    private val cpufreq = "/sys/devices/system/cpu/cpufreq"
    private val kgsl = "/sys/class/kgsl/kgsl-3d0"

    @Before
    fun setUp() {
        DeviceStandIn.reset()
        container = AppContainer(RuntimeEnvironment.getApplication())
    }

    @Test
    fun governorIsSetOnEveryCpuPolicy() {
        val performance = GovernorController.OPTIONS.first { it.label == "Performance" }
        assertEquals("performance", GovernorController().setGovernor(policies, performance))
        assertEquals("performance", DeviceStandIn.node("$cpufreq/policy0/scaling_governor"))
        assertEquals("performance", DeviceStandIn.node("$cpufreq/policy6/scaling_governor"))
        assertEquals(performance, GovernorController.optionForGovernor("PERFORMANCE"))
        assertNull(GovernorController.optionForGovernor(" "))
    }

    @Test
    fun cpuFloorSkipsThePrimeClusterAndResetsToEachMin() {
        assertTrue(CpuFloorController().setFloor(policies, 50))
        // 50 % of 3532.8 MHz is 1766.4 MHz: the nearest step is 1785.6 MHz.
        assertEquals("1785600", DeviceStandIn.node("$cpufreq/policy0/scaling_min_freq"))
        assertEquals("1017600", DeviceStandIn.node("$cpufreq/policy6/scaling_min_freq"))
        assertTrue(CpuFloorController().setFloor(policies, 0))
        assertEquals("384000", DeviceStandIn.node("$cpufreq/policy0/scaling_min_freq"))
        assertFalse(CpuFloorController().setFloor(policies.filter { it.isGpu }, 50))
    }

    @Test
    fun cpuFloorTargetIsClampedToTheCap() {
        val little = policies.first()
        assertEquals(1_785_600, CpuFloorController.floorTargetFor(little, 50, null))
        assertEquals(1_152_000, CpuFloorController.floorTargetFor(little, 50, 1_152_000))
    }

    @Test
    fun gpuFloorAndLockPinTheLevels() {
        val gpu = GpuFloorController()
        assertTrue(gpu.setFloorLevel(kgsl, 5))
        assertEquals(5, gpu.readMinLevel(kgsl))
        DeviceStandIn.writeNode("$kgsl/max_pwrlevel", "2")
        assertEquals(2, gpu.lockToCurrentCap(kgsl))
        assertEquals("2", DeviceStandIn.node("$kgsl/max_pwrlevel"))
        DeviceStandIn.writeNode("$kgsl/max_pwrlevel", "x")
        assertNull(gpu.lockToCurrentCap(kgsl))
    }

    @Test
    fun refreshRateGoesThroughTheSystemSettings() {
        val rr = container.refreshRateController
        assertTrue(rr.peakSettingUnset())
        assertTrue(rr.setRate(90))
        assertEquals("90", DeviceStandIn.setting("system", "peak_refresh_rate"))
        assertEquals("90", DeviceStandIn.setting("system", "min_refresh_rate"))
        assertEquals(90, rr.readPeak())
        rr.restoreCaptured(0)
        assertNull(DeviceStandIn.setting("system", "peak_refresh_rate"))
    }

    @Test
    fun resolutionScaleOverridesSizeAndDensityFromTheNativeSpec() {
        val display = DisplayController()
        val native = display.readNative()!!
        assertEquals(DisplayController.DisplaySpec(1080, 1920, 420), native)
        assertTrue(display.applyScale(native, 75))
        assertEquals("810x1440", java.io.File(DeviceStandIn.state, "wm_size").readText().trim())
        assertEquals(75, display.readScalePercent(native))
        assertTrue(display.applyScale(native, 100))
        assertEquals(100, display.readScalePercent(native))
    }
}
