/*
 * Checks RootSupport against DeviceStandIn's su: command output coming back, a denied link,
 * failure counting in PulseRootHealth, the timeout on a hung command, and script files run with
 * sh. The hang test depends on wall-clock time and on TIMEOUT_MS.
 */
package com.dordenia.pulse.root

import com.dordenia.pulse.AppContainer
import com.dordenia.pulse.DeviceStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import com.dordenia.pulse.data.PulseRootHealth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The privileged shell link, on the stand-in's `su`. */
@RunWith(RobolectricTestRunner::class)
class RootSupportTest {
    @Before fun setUp() = DeviceStandIn.reset()

    @Test
    fun commandsReachTheStandInShellAndTheirOutputComesBack() {
        assertTrue(RootSupport.isAvailable())
        // Output comes back as text, here policy6's cpuinfo_max_freq, and the failure count stays
        // 0.
        assertEquals("4320000", RootSupport.runRootCommand("cat /sys/devices/system/cpu/cpufreq/policy6/cpuinfo_max_freq"))
        assertEquals(0, PulseRootHealth.consecutiveFailures)
    }

    @Test
    fun withoutALinkTheStateSaysSo() = runBlocking {
        // With su_denied present the link reports unavailable, and the repository's state shows it
        // too.
        File(DeviceStandIn.state, "su_denied").writeText("")
        assertFalse(RootSupport.isAvailable())
        val repo = AppContainer(RuntimeEnvironment.getApplication()).repository
        assertFalse(repo.state.first().isPServerAvailable)
    }

    @Test
    fun aFailedCommandGivesNullAndCountsAsAFailure() {
        // The cat fails with stderr discarded, so the call returns null and the failure count
        // rises.
        assertNull(RootSupport.runRootCommand("cat /sys/no/such/node 2>/dev/null"))
        assertTrue(PulseRootHealth.consecutiveFailures > 0)
    }

    @Test
    fun aHungCallIsCutAndLaterCallsFailFastUntilItEnds() {
        val started = System.currentTimeMillis()
        // Sleeps about two seconds past the timeout; the call must give null within TIMEOUT_MS
        // plus 1.5 s.
        assertNull(RootSupport.runRootCommand("sleep ${RootSupport.TIMEOUT_MS / 1000 + 2}"))
        assertTrue(System.currentTimeMillis() - started < RootSupport.TIMEOUT_MS + 1500)
        // While the hung call still runs, the link reads as down without waiting.
        val quick = System.currentTimeMillis()
        assertFalse(RootSupport.isAvailable())
        assertTrue(System.currentTimeMillis() - quick < 1000)
        // Waits out the rest of the sleep; once it ends the link reports available again.
        Thread.sleep(2500)
        assertTrue(RootSupport.isAvailable())
    }

    @Test
    fun scriptsAreWrittenAndRunWithSh() {
        val dir = kotlin.io.path.createTempDirectory().toFile()
        val out = RootSupport.runScriptFileResult(dir, "probe.sh", "echo one\necho two\n")
        // The two echoed lines come back without the trailing newline.
        assertEquals("one\ntwo", out.getOrThrow())
    }
}
