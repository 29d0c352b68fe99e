/*
 * Merges app events and engine log lines into one timestamped, scrubbed log that is written from a
 * single background thread, and builds export files from it. Call init before anything else: until
 * log is set, write returns without queuing, so earlier lines are lost. maskNodes replaces the
 * mask list that format and export pass to Scrubber.clean, so lines formatted before that call
 * keep the previous masking.
 */
package io.connect.app.core.diag

import android.content.Context
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Process-wide diagnostic log backed by a [RollingLog].
 *
 * Two feeds, one format, one file: app events ([event]) and the embedded engine's log lines
 * ([engine]), each prefixed with a local wall-clock timestamp.
 *
 * All disk writes go onto the dedicated `diag-log` thread serving [writer]. Scrubbing happens
 * at the formatting boundary ([format]) before anything enters the log or export.
 *
 * Engine lines are filtered: only levels up to `debug` are forwarded; `trace` lines are dropped.
 */
object DiagLog {
    @Volatile private var log: RollingLog? = null

    /**
     * The single thread runs appends and export copies in submission order, so they never overlap;
     * as a daemon thread it never keeps the process alive.
     */
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "diag-log").apply { isDaemon = true }
    }
    /**
     * Month, day and time to the millisecond, without a year or zone.
     */
    private val stamp = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")

    /** Exact node hosts → labels used to mask them in log lines and exports. */
    @Volatile private var nodeMasks: List<Pair<Regex, String>> = emptyList()

    fun init(context: Context) {
        log = RollingLog(File(context.filesDir, "diag"))
    }

    fun maskNodes(nodes: Map<String, String>) {
        nodeMasks = Scrubber.nodeMasks(nodes)
    }

    /** Records one lifecycle line. Never blocks the caller beyond a queue hand-off. */
    fun event(tag: String, message: String) = write(listOf(format(tag, message)))

    /**
     * Forwards engine log lines through the same scrub/format path, so engine and app logs
     * read as one timeline.
     */
    fun engine(entries: List<Pair<Int, String>>) {
        // Lower numbers are more severe, so levels up to 5 pass and anything above is dropped; for
        // example, entries at levels 2 and 6 keep only the level-2 line, tagged box/error.
        val forwarded = entries.filter { it.first <= LEVEL_DEBUG }
        // Avoids queuing an empty batch when every entry was trace.
        if (forwarded.isEmpty()) return
        write(forwarded.map { (level, message) -> format("box/${level.levelName()}", message) })
    }

    /**
     * Writes a complete, scrubbed export into a fresh directory under the app cache and returns
     * the file. [header] is caller-built diagnostic text written before the log. The write runs
     * on the writer thread and this call blocks until it finishes, so it must not be made on the
     * main thread.
     */
    fun export(context: Context, fileName: String, header: String): File {
        // Wipes the previous export directory first, so it only ever holds the newest export.
        val dir = File(context.cacheDir, EXPORT_DIR).apply { deleteRecursively(); mkdirs() }
        val out = File(dir, fileName)
        // Keep export results read-your-writes: every queued event that predates the export call
        // is flushed before the log file is copied, and newer events cannot race the copy.
        writer.submit {
            out.bufferedWriter(Charsets.UTF_8).use { w ->
                w.appendLine(Scrubber.clean(header, nodeMasks))
                w.appendLine("----- log -----")
                // Without init, the export holds just the header and the separator.
                log?.copyTo(w)
            }
        }.get()
        return out
    }

    private fun write(lines: List<String>) {
        // Reads the volatile field once, so the queued task uses that snapshot; lines sent before
        // init are discarded.
        val target = log ?: return
        // runCatching drops a failed append silently, so the failure never surfaces as an uncaught
        // exception on the writer thread.
        writer.execute { runCatching { target.append(lines) } }
    }

    /**
     * Scrubbing runs on the caller's thread with the masks current at call time, before the line
     * is queued.
     */
    private fun format(tag: String, message: String): String =
        "${stamp.format(LocalDateTime.now())} [$tag] ${Scrubber.clean(message, nodeMasks)}"

    // Engine log level names; 0 and 1 both read as fatal, anything above 5 as trace.
    private fun Int.levelName(): String = when (this) {
        0, 1 -> "fatal"
        2 -> "error"
        3 -> "warn"
        4 -> "info"
        5 -> "debug"
        else -> "trace"
    }

    // Highest engine level that is forwarded; trace lines are dropped.
    private const val LEVEL_DEBUG = 5
    const val EXPORT_DIR = "diag-export"
}
