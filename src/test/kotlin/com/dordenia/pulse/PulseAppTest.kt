package com.dordenia.pulse

import com.dordenia.pulse.data.PulseCrashHandler
import com.dordenia.pulse.data.PulseFileLogger
import com.dordenia.pulse.data.PulseLog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** The Application starts with the crash handler, which writes and prunes crash logs. */
@RunWith(RobolectricTestRunner::class)
class PulseAppTest {
    @Before fun setUp() = DeviceStandIn.reset()

    @Test
    fun anUncaughtExceptionWritesACrashLogAndPrunesOldLogs() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is PulseApp)
        // Robolectric keeps one JVM for many app starts; start this one as a fresh process would.
        ReflectionHelpers.setField(PulseCrashHandler, "installed", false)
        // Put in place as the earlier default handler, so the last assertion can show the crash
        // was passed on to it.
        Thread.setDefaultUncaughtExceptionHandler(AndroidHostListener.platformHandler)
        app.onCreate()
        val logs = PulseFileLogger.logDirIn(app.filesDir).apply { mkdirs() }
        // A session log from an old date is expected to be pruned. notes.txt does not match the
        // log naming and must stay.
        val stale = File(logs, "pulse-session-20200101-000000.log").apply { writeText("old") }
        val keep = File(logs, "notes.txt").apply { writeText("not a log") }
        PulseLog.i("PulseTest", "breadcrumb before the crash")

        val boom = IllegalStateException("boom")
        // An uncaught exception's handler runs on the dying thread, so join returns only after the
        // crash log is written.
        Thread({ throw boom }, "crasher").apply { start(); join() }

        // single also checks that the crash wrote exactly one crash log.
        val crash = logs.listFiles().orEmpty().single { it.name.startsWith("pulse-crash-") }
        val text = crash.readText()
        assertTrue(text.contains("breadcrumb before the crash"))
        assertTrue(text.contains("thread=crasher"))
        assertTrue(text.contains("boom"))
        assertFalse(stale.exists())
        assertTrue(keep.exists())
        // The crash still reaches the handler that was there before.
        assertEquals(boom, AndroidHostListener.lastUncaught)
    }
}
