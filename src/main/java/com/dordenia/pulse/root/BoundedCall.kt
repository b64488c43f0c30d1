package com.dordenia.pulse.root

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs privileged-shell work on a single dedicated worker thread with a hard
 * timeout, so a hung `su` can never block the caller.
 *
 * Single-flight with quarantine: if a call times out, its future is kept as
 * hung; while it is unresolved, new runs fail instantly instead of queueing
 * behind it. Once that call finishes, the quarantine clears by itself.
 */
class BoundedCall(
    private val timeoutMs: Long,
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "pulse-root").apply { isDaemon = true }
    },
) {
    /** Non-null while a timed-out call's thread is still resolving. */
    @Volatile private var hung: Future<*>? = null
    // Epoch ms the quarantine began.
    @Volatile private var hungSinceMs: Long = 0

    /** True while an earlier call is still stuck on its worker thread. */
    fun isHung(): Boolean {
        val f = hung ?: return false
        // A finished hung call clears the quarantine here, so no other code path has to reset it.
        if (f.isDone) { hung = null; return false }
        return true
    }

    /** How long quarantine has held, or 0 when not hung. */
    fun hungForMs(nowMs: Long = System.currentTimeMillis()): Long =
        if (isHung()) nowMs - hungSinceMs else 0

    /**
     * Runs [block]; a timeout or an existing quarantine yields a HungException
     * failure, other errors are returned as failures via Result.
     */
    fun <T> run(block: () -> Result<T>): Result<T> {
        // Failing fast here keeps a new call from queueing on the single worker thread behind the
        // stuck one.
        if (isHung()) {
            return Result.failure(HungException("an earlier root call is still hung"))
        }
        val future: Future<Result<T>> = executor.submit(Callable { block() })
        return try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // The future is kept, not cancelled, so the quarantine lasts until the worker thread
            // really returns.
            hung = future
            hungSinceMs = System.currentTimeMillis()
            Result.failure(HungException("root call exceeded ${timeoutMs}ms"))
        } catch (e: ExecutionException) {
            // Unwrap the block's own failure so callers see the command's error.
            Result.failure(e.cause ?: e)
        } catch (e: InterruptedException) {
            // Restoring the interrupt flag lets code further up the caller's stack still see the
            // interruption.
            Thread.currentThread().interrupt()
            Result.failure(e)
        }
    }

    // Lets callers tell a hang or an active quarantine apart from the command's own failure.
    class HungException(message: String) : RuntimeException(message)
}
