/*
 * Keeps a size-bounded on-disk log as two generations, the current file and the previous file.
 * append writes batches of lines, rotating first when needed, and copyTo reads both generations
 * back in order. Both methods share the same lock, so a read never sees a rotation half done.
 */
package io.connect.app.core.diag

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer

/**
 * The fixed-size on-device rolling log.
 *
 * Two files cap the footprint at roughly 2 × [maxBytes]: `connect.log` (current) and
 * `connect.log.1` (the previous generation). When the current file reaches [maxBytes] before an
 * append it is rotated over the previous one and a fresh file starts. Lines are appended verbatim.
 */
class RollingLog(
    private val dir: File,
    private val maxBytes: Long = 1024L * 1024L,
) {
    private val current = File(dir, "connect.log")
    private val previous = File(dir, "connect.log.1")

    /**
     * Appends [lines], rotating first if the current file is already at [maxBytes].
     */
    @Synchronized
    fun append(lines: List<String>) {
        // The size check on a file that does not exist yet returns 0, so the first append never
        // rotates.
        dir.mkdirs()
        // The size is checked only before a batch, so one batch can overshoot. For example,
        // 1,000,000 bytes plus a 100,000-byte batch leaves the file at 1,100,000 bytes until the
        // next call rotates it.
        if (current.length() >= maxBytes) {
            // The older generation is discarded here, so the rename has a free target.
            previous.delete()
            current.renameTo(previous)
        }
        // Append mode with explicit UTF-8. Closing the writer at the end of the block flushes the
        // batch.
        OutputStreamWriter(FileOutputStream(current, true), Charsets.UTF_8).buffered().use { writer ->
            for (line in lines) {
                writer.append(line).append('\n')
            }
        }
    }

    /** Streams the previous generation then the current one (oldest → newest) into [out]. */
    @Synchronized
    fun copyTo(out: Writer) {
        // Generations that are missing are skipped.
        for (file in listOf(previous, current)) {
            if (file.exists()) file.bufferedReader().use { it.copyTo(out) }
        }
    }
}
