/*
 * Connects a command client to the embedded engine on a background thread, retrying a few times,
 * and turns its callbacks into plain lists for the optional log and group sinks. start subscribes
 * only to the streams that have a sink, and stop halts retries and disconnects. urlTest asks the
 * engine to re-measure delays, which arrive later through writeGroups. Callbacks with no sink are
 * ignored.
 */
package io.connect.app.vpn

import io.connect.app.config.LineDelays
import io.connect.app.core.diag.DiagLog
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import kotlin.concurrent.thread

/**
 * In-process CommandClient to the embedded engine for the running tunnel. It retries
 * the initial connect a bounded number of times before giving up.
 */
class EngineClient(
    private val onLogs: ((List<Pair<Int, String>>) -> Unit)? = null,
    private val onGroups: ((List<LineDelays.Group>) -> Unit)? = null,
) : CommandClientHandler {

    /**
     * Set before connect returns, so stop can disconnect an attempt still in progress.
     */
    @Volatile private var client: CommandClient? = null
    @Volatile private var stopped = false

    fun start() {
        val options = CommandClientOptions()
        // A command is requested only when its callback exists, so unused streams are never
        // subscribed.
        if (onLogs != null) options.addCommand(0)
        if (onGroups != null) options.addCommand(2)
        // Connect attempts block; run them off the caller.
        thread(name = "engine-client", isDaemon = true) {
            for (attempt in 0 until CONNECT_ATTEMPTS) {
                // Checked before each attempt, so stop ends the retry loop at the next attempt.
                if (stopped) return@thread
                val result = runCatching {
                    val c = Libbox.newCommandClient(this, options)
                    client = c
                    c.connect()
                    // A stop() that ran before client was set found nothing to disconnect.
                    if (stopped) c.disconnect()
                }
                if (result.isSuccess) return@thread
                // Only the last failure is logged; with 5 attempts and 400 ms waits, the loop
                // gives up after four waits, about 1.6 s plus connect time.
                if (attempt == CONNECT_ATTEMPTS - 1) {
                    DiagLog.event("engine", "client connect failed: ${result.exceptionOrNull()?.message}")
                } else {
                    Thread.sleep(CONNECT_RETRY_MS)
                }
            }
        }
    }

    fun stop() {
        stopped = true
        runCatching { client?.disconnect() }
        client = null
    }

    /**
     * Runs a URLTest for [groupTag] via the engine, refreshing the per-server delays;
     * the delays come back over the connected command client. Off the caller thread — the
     * call blocks.
     */
    fun urlTest(groupTag: String) {
        thread(name = "engine-urltest", isDaemon = true) {
            // If no client is set yet, or after stop, the call does nothing and logs nothing.
            runCatching { client?.urlTest(groupTag) }
                .onFailure { DiagLog.event("engine", "urltest $groupTag failed: ${it.message}") }
        }
    }

    override fun writeLogs(messageList: LogIterator?) {
        val sink = onLogs ?: return
        messageList ?: return
        // Drains the iterator into one list so the sink gets a single batch of (level, message)
        // pairs per callback.
        val batch = mutableListOf<Pair<Int, String>>()
        while (messageList.hasNext()) {
            val entry = messageList.next()
            batch += entry.level to entry.message
        }
        sink(batch)
    }

    override fun writeGroups(message: OutboundGroupIterator?) {
        val sink = onGroups ?: return
        message ?: return
        val batch = mutableListOf<LineDelays.Group>()
        while (message.hasNext()) {
            val g = message.next()
            val items = buildList {
                // Each group's items become tag and URL-test delay pairs, kept in iteration order.
                val it = g.items
                while (it.hasNext()) {
                    val i = it.next()
                    add(LineDelays.Item(i.tag, i.urlTestDelay))
                }
            }
            batch += LineDelays.Group(g.tag, g.selected, items)
        }
        sink(batch)
    }

    /**
     * This and the following callbacks are required by CommandClientHandler and do nothing here.
     */
    override fun writeConnectionEvents(events: ConnectionEvents?) {}

    override fun clearLogs() {}

    override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}

    override fun updateClashMode(newMode: String?) {}

    override fun writeStatus(message: StatusMessage?) {}

    override fun setDefaultLogLevel(level: Int) {}

    override fun connected() {}

    override fun disconnected(message: String?) {}

    private companion object {
        // Bounded retry of the initial connect.
        const val CONNECT_ATTEMPTS = 5
        const val CONNECT_RETRY_MS = 400L
    }
}
