package com.dordenia.pulse

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [done] holds, as the app's own coroutines settle; fails after
 * [timeoutMs]. The looper's clock moves with real time, so delays on the main thread elapse.
 */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    var last = System.currentTimeMillis()
    while (true) {
        val now = System.currentTimeMillis()
        // The looper idles by the real time elapsed since the last pass, and the first pass idles
        // 0 ms and runs only due tasks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last))
        last = now
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // The sleep lets background threads move on between checks.
        Thread.sleep(20)
    }
}

/**
 * Starts an activity as the platform does. Robolectric gives activities a non-visual base context,
 * on which Activity.getDisplay() throws; on a device an activity's context is a visual one.
 */
fun <T : android.app.Activity> org.robolectric.android.controller.ActivityController<T>.setupOnDisplay(): T {
    create()
    val base = get().baseContext
    // This marks the base context as an activity context through hidden framework fields, and it
    // breaks if their names change.
    org.robolectric.util.ReflectionHelpers.setField(
        base, "mContextType", org.robolectric.util.ReflectionHelpers.getStaticField<Int>(base.javaClass, "CONTEXT_TYPE_ACTIVITY"),
    )
    // These are the rest of the steps setup() would run.
    return start().postCreate(null).resume().visible().get()
}
