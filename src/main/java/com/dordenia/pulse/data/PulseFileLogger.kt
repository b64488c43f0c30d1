package com.dordenia.pulse.data

import com.dordenia.pulse.model.LogRetention
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Streams the detailed-logging capture to a durable file in the app's private storage, off the
 * caller's thread.
 *
 * Shape:
 *  - **Async.** [offer] does a non-blocking `offer` onto a bounded queue; a single daemon thread
 *    drains it and appends to the file. Overflow is *dropped and counted*, never blocking; the
 *    count is written to the log on [stop].
 *  - **Per-session files.** One session file per [start], named by its start time, so successive
 *    sessions never overwrite each other. On [start], old log files are pruned per [LogRetention].
 *  - **Timestamps.** Lines carry a wall-clock timestamp (logcat-style) taken when the line is
 *    offered, not when it is flushed.
 */
class PulseFileLogger(
    private val logDir: File,
    private val capacity: Int = 8_192,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // Set by start/stop and cleared by the drain thread; read from any caller.
    @Volatile private var worker: Thread? = null
    /**
     * Bounded so a burst cannot grow memory; offer drops instead of blocking once it holds
     * capacity lines.
     */
    private val queue = ArrayBlockingQueue<String>(capacity)
    private val dropped = AtomicLong(0)
    /**
     * SimpleDateFormat is not thread-safe; each use is wrapped in synchronized on the instance.
     */
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private val fileStamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    // The current session file; read by the drain thread.
    @Volatile private var file: File? = null

    /**
     * Create the log directory, prune old log files, open a fresh session file, and start the
     * drain thread. A session file that cannot be opened is logged and file logging stays off.
     */
    @Synchronized
    fun start() {
        // Already running: a second start keeps the current session file and thread.
        if (worker != null) return
        runCatching { if (!logDir.exists()) logDir.mkdirs() }
        runCatching { prune() }
        runCatching {
            val session = synchronized(fileStamp) { fileStamp.format(Date(clock())) }
            val f = File(logDir, "$SESSION_PREFIX$session.log")
            // Opening in append mode creates the file now, so an unwritable directory fails here
            // rather than silently in the drain thread.
            FileOutputStream(f, true).use { /* touch: the session file exists before any burst */ }
            file = f
        }.onFailure {
            file = null // never log toward a file that never opened
            PulseLog.e(TAG, "detailed logging could not open a session file in $logDir", it)
            // Returns before creating the thread, so worker stays null and offer keeps dropping
            // lines.
            return
        }
        val t = Thread({ drainLoop() }, "pulse-filelog").apply {
            isDaemon = true
        }
        worker = t
        t.start()
    }

    /** Enqueue a captured line for the drain thread. Never blocks; no-op until started; full queue drops+counts. */
    fun offer(tag: String, payload: String) {
        // Lines offered before start or after stop are discarded, not queued or counted.
        if (worker == null) return
        // Timestamp is taken here on the caller's thread, so queue delay does not shift it.
        if (!queue.offer(format(clock(), tag, payload))) dropped.incrementAndGet()
    }

    /** One durable line, logcat-style: timestamp, level, tag and payload. */
    internal fun format(atMillis: Long, tag: String, payload: String): String {
        val at = synchronized(stamp) { stamp.format(Date(atMillis)) }
        return "$at D $tag: $payload"
    }

    private fun drainLoop() {
        // Block for the first line, then drain the backlog in one batch so a burst of lines is a
        // single append — one file open, not one per line. A failed burst is swallowed by
        // [appendBurst]; the loop ends on [STOP] or when the thread itself fails.
        val batch = ArrayList<String>(64)
        while (true) {
            try {
                val first = queue.take()
                // Identity check: only the STOP instance ends the loop, never a logged line with
                // the same text.
                if (first === STOP) return
                batch.clear()
                batch.add(first)
                queue.drainTo(batch)
                // STOP may arrive mid-backlog; lines drained with it are still written before
                // exiting.
                val stopRequested = batch.remove(STOP)
                appendBurst(batch)
                if (stopRequested) return
            } catch (t: Throwable) {
                // Clears worker so offer stops enqueueing into a queue nobody drains.
                worker = null
                PulseLog.e(TAG, "detailed logging drain thread died \u2014 durable log stopped", t)
                return
            }
        }
    }

    private fun appendBurst(lines: List<String>) {
        if (lines.isEmpty()) return
        var capacity = 0
        // Presizes the builder: each line plus its newline, e.g. lines of 10 and 20 chars give 32.
        for (line in lines) capacity += line.length + 1
        val sb = StringBuilder(capacity)
        for (line in lines) sb.append(line).append('\n')
        // After stop clears file, a late burst is dropped instead of written.
        val f = file ?: return
        runCatching { FileOutputStream(f, true).use { it.write(sb.toString().toByteArray()) } }
        // A failed write drops this burst but keeps the loop; the next burst may succeed.
    }

    /** Queue a stop marker, wait briefly for the drain thread to finish, and close the session. */
    @Synchronized
    fun stop() {
        val t = worker ?: return
        // Cleared first, so concurrent offer calls stop adding lines behind the stop marker.
        worker = null
        val droppedCount = dropped.getAndSet(0)
        // The drop summary is queued before STOP, so it lands as the session's last line when
        // space allows.
        if (droppedCount > 0) queue.offer(format(clock(), TAG, "$droppedCount log lines dropped (queue full)"))
        // A full queue is given the same bounded wait for the drain thread to make room, so the
        // backlog is written before STOP; only when it can't, the interrupt surfaces in take as an
        // exception, ending the loop through the catch.
        if (!queue.offer(STOP, 2_000, TimeUnit.MILLISECONDS)) t.interrupt() // still saturated: unblock via interrupt
        // Bounded wait; a slow disk can leave the thread running past stop, but file is cleared
        // below.
        runCatching { t.join(2_000) }
        file = null
    }

    /** Deletes the log files [LogRetention] selects for pruning. */
    private fun prune() {
        // A null listing means the directory is unreadable or missing; nothing is pruned.
        val names = logDir.list()?.toList() ?: return
        LogRetention.toPrune(names, clock()).forEach { name ->
            runCatching { File(logDir, name).delete() }
        }
    }

    companion object {
        const val DIR_NAME = "logs"
        private const val SESSION_PREFIX = "pulse-session-"
        private const val TAG = "PulseLog"
        // End-of-queue marker, compared by identity; a distinct instance so no logged line is
        // ever the same reference.
        private val STOP = String(StringBuilder("__pulse_stop__").toString().toCharArray())

        /** Where log files live inside [filesDir]. */
        fun logDirIn(filesDir: File): File = File(filesDir, DIR_NAME)
    }
}
