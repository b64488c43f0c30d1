/*
 * Calls CpuFloorController and GpuFloorController directly on DeviceStandIn's nodes, with policies
 * taken from the container's repository.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.AppContainer
import com.dordenia.pulse.DeviceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The branches under the Tune page's floors and GPU lock that its own tests don't take, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ControllersTest {
    private lateinit var container: AppContainer
    /**
     * A getter, so each use reads the policies anew from the repository.
     */
    private val policies get() = runBlocking { container.repository.policies() }
    private val cpufreq = "/sys/devices/system/cpu/cpufreq"
    private val kgsl = "/sys/class/kgsl/kgsl-3d0"

    @Before
    fun setUp() {
        DeviceStandIn.reset()
        container = AppContainer(RuntimeEnvironment.getApplication())
    }

    @Test
    fun cpuFloorTargetIsClampedToTheCap() {
        val little = policies.first()
        // 50 % of the first policy gives 1,785,600; with a cap of 1,152,000 the lower cap is
        // returned instead.
        assertEquals(1_785_600, CpuFloorController.floorTargetFor(little, 50, null))
        assertEquals(1_152_000, CpuFloorController.floorTargetFor(little, 50, 1_152_000))
    }

    @Test
    fun gpuLockGivesNothingForAnUnreadableCap() {
        // A non-numeric max_pwrlevel makes the lock return null rather than pick a level.
        DeviceStandIn.writeNode("$kgsl/max_pwrlevel", "x")
        assertNull(GpuFloorController().lockToCurrentCap(kgsl))
    }
}
