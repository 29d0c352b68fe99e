/*
 * Reports the bytes moved during a session, choosing its source once: either the tunnel engine's
 * status stream or the app's own system counters. start() records the clock and a system baseline,
 * then connects a status client on a daemon thread. writeStatus() receives the status messages,
 * and callers poll total(). The source stays UNKNOWN until the first status message decides it or
 * total() notices the wait has expired, and once set it never changes. start() must run first,
 * because total() measures from its timestamp and baseline; stop() disconnects the client.
 */
package io.connect.app.vpn

import android.net.TrafficStats
import android.os.Process
import android.os.SystemClock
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
 * Счётчик трафика сессии. Источник данных выбирается в два этапа:
 *
 * 1. Первые [ENGINE_WAIT_MS] мс ждём статус движка (`trafficAvailable`); если движок
 *    отдаёт статистику, читаем суммарно вверх + вниз.
 * 2. Если за это время статуса не пришло или движок трафик не отдаёт, источник —
 *    системный: прирост байтов приложения по [TrafficStats] с момента [start].
 */
class TrafficMeter : CommandClientHandler {

    private enum class Source { UNKNOWN, ENGINE, SYSTEM }

    /**
     * System counters are read for this app's uid.
     */
    private val uid = Process.myUid()

    /**
     * Written in writeStatus() and read in total(), which may run on different threads.
     */
    @Volatile
    private var engineTotal = 0L

    @Volatile
    private var client: CommandClient? = null
    @Volatile
    private var stopped = false
    /**
     * Set only in start(); total() compares elapsed time against it to end the engine wait.
     */
    private var startedAt = 0L
    /**
     * System byte count at start(), subtracted in total() so that only session traffic is
     * reported.
     */
    private var systemBase = 0L

    @Volatile
    private var source = Source.UNKNOWN

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
        systemBase = systemTotal()
        val options = CommandClientOptions().apply {
            addCommand(1) // команда статуса
            statusInterval = STATUS_INTERVAL_NS
        }
        // Клиент создаётся и подключается в отдельном потоке; любой сбой глушится,
        // чтобы счётчик трафика не мешал подключению.
        thread(name = "traffic-meter", isDaemon = true) {
            try {
                val client =
                    Libbox.newCommandClient(this@TrafficMeter, options)
                // Stored before connect() so that a stop() arriving while connect() runs can still
                // disconnect it.
                this.client = client
                client.connect()
                // A stop() that ran before the client was stored found nothing to disconnect.
                if (stopped) client.disconnect()
            } catch (_: Throwable) {
                // Счётчик тихо отваливается.
            }
        }
    }

    fun stop() {
        stopped = true
        try {
            client?.disconnect()
        } catch (_: Throwable) {
        }
        // Cleared after disconnecting, so a repeated stop() does nothing.
        client = null
    }

    /** Суммарные байты сессии: с момента [start]; нуль, пока источник не ясен. */
    fun total(): Long {
        // The switch to SYSTEM happens lazily, only inside total(). For example, if no status has
        // arrived and the first call comes at 16 s, that call picks SYSTEM, and any status
        // arriving later is ignored by writeStatus().
        if (source == Source.UNKNOWN &&
            SystemClock.elapsedRealtime() - startedAt > ENGINE_WAIT_MS
        ) {
            source = Source.SYSTEM
        }
        return when (source) {
            Source.ENGINE -> engineTotal
            // systemTotal() returns 0 when counters are unavailable, so a value below the baseline
            // is clamped. For example, base 5000 and now 0 gives -5000, which is reported as 0.
            Source.SYSTEM -> (systemTotal() - systemBase).coerceAtLeast(0L)
            Source.UNKNOWN -> 0L
        }
    }

    private fun systemTotal(): Long {
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)
        // A negative value from either counter means there is no data, so both are treated as 0
        // instead of being summed.
        return if (rx < 0 || tx < 0) 0L else rx + tx
    }

    // ---- CommandClientHandler: нас интересует только поток статуса ----

    override fun writeStatus(message: StatusMessage?) {
        if (message == null) return
        if (source == Source.UNKNOWN) {
            // Only the first status decides the source; later messages cannot switch it in either
            // direction.
            source = if (message.trafficAvailable) Source.ENGINE else Source.SYSTEM
        }
        // Байты движка берём только после решения в его пользу.
        if (source == Source.ENGINE) {
            // Overwritten on each status, not accumulated, because the message carries running
            // uplink and downlink totals.
            engineTotal = message.uplinkTotal + message.downlinkTotal
        }
    }

    override fun connected() {}
    override fun disconnected(message: String?) {}
    override fun clearLogs() {}
    override fun writeLogs(logs: LogIterator?) {}
    override fun writeGroups(groups: OutboundGroupIterator?) {}
    override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
    override fun updateClashMode(newMode: String?) {}
    override fun setDefaultLogLevel(level: Int) {}
    override fun writeConnectionEvents(events: ConnectionEvents?) {}

    private companion object {
        /** Сколько ждём статистику движка, прежде чем перейти на системный счётчик. */
        const val ENGINE_WAIT_MS = 15_000L
        /**
         * Status interval in nanoseconds: 10_000_000_000 ns is 10 s, so engine totals refresh
         * about every 10 s.
         */
        const val STATUS_INTERVAL_NS = 10_000_000_000L // 10 с
    }
}
