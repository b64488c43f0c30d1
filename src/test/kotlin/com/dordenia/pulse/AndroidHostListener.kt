package com.dordenia.pulse

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * The host's part that Robolectric leaves out: an Android process always has the platform's
 * uncaught-exception handler installed before the app starts. Here it records what reached it
 * instead of killing the process.
 */
class AndroidHostListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        // Installed once, before any test, so code that keeps the earlier default handler and
        // passes crashes on finds this one.
        Thread.setDefaultUncaughtExceptionHandler(platformHandler)
    }

    companion object {
        /**
         * Volatile because the crashing thread writes it and the test thread reads it.
         */
        @Volatile var lastUncaught: Throwable? = null
        val platformHandler = Thread.UncaughtExceptionHandler { _, error -> lastUncaught = error }
    }
}
