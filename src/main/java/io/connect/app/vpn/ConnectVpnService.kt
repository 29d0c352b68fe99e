/*
 * The app's VpnService. An intent without the STOP action brings the tunnel up, action STOP takes
 * it down, and the service answers only through broadcasts limited to this package: STATE (extras
 * state, a ConnectionState name, and detail) and USAGE after the stored usage changed. Starts and
 * stops run in arrival order on one worker thread; the heartbeat is timed on the main looper and
 * its network call runs on the worker.
 */
package io.connect.app.vpn

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import io.connect.app.BuildConfig
import io.connect.app.R
import io.connect.app.config.ConfigStore
import io.connect.app.core.JsonParseException
import io.connect.app.core.JsonValue
import io.connect.app.core.MiniJson
import io.connect.app.core.api.ControlPlaneApi
import io.connect.app.core.api.UrlConnectionTransport
import io.connect.app.core.diag.DiagLog
import io.connect.app.core.diag.DiagReport
import io.connect.app.core.heartbeat.HeartbeatTicker
import io.connect.app.purchase.AndroidPurchaseStore
import io.connect.app.ui.LanguageStore
import io.connect.app.ui.NotificationApiHelper
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs one tunnel at a time: the stored config made ready for Android, the TUN interface, the
 * engine, the traffic meter, the engine log feed, a foreground notification and the heartbeat.
 * Stop undoes them in reverse order.
 */
class ConnectVpnService : VpnService() {

    private val main = Handler(Looper.getMainLooper())

    /** Starts, stops and heartbeat ticks run here one at a time; the fields below belong to it. */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vpn-worker").apply { isDaemon = true }
    }

    private var state = ConnectionState.DISCONNECTED
    private var tun: ParcelFileDescriptor? = null
    private var engine: TunnelEngine? = null
    private var meter: TrafficMeter? = null
    private var client: EngineClient? = null
    private var ticker: HeartbeatTicker? = null

    /** The latest start id, so a stop the service decides on itself ends the newest command. */
    @Volatile private var lastStartId = 0
    @Volatile private var destroyed = false

    /** First fires FIRST_TICK_DELAY_MS after CONNECTED, then every INTERVAL_MS until stop. */
    private val tick = object : Runnable {
        override fun run() {
            worker.execute {
                val outcome = ticker?.tick()
                if (outcome is HeartbeatTicker.Outcome.Failed) {
                    DiagLog.event("heartbeat", "failed ${outcome.error.message}")
                }
            }
            main.postDelayed(this, HeartbeatTicker.INTERVAL_MS)
        }
    }

    /** The service speaks the app's chosen language, as MainActivity does. */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageStore.wrap(newBase))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        if (intent?.action == ACTION_STOP) {
            worker.execute { stop(startId) }
        } else {
            worker.execute { start(startId) }
        }
        return START_NOT_STICKY
    }

    /** The user or another VPN app took the VPN away. */
    override fun onRevoke() {
        worker.execute { stop(lastStartId) }
    }

    override fun onDestroy() {
        destroyed = true
        main.removeCallbacks(tick)
        // Tasks already queued still run; a tunnel still up is taken down after them.
        worker.execute {
            if (state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED) {
                teardown()
                broadcastState(ConnectionState.DISCONNECTED)
            }
        }
        worker.shutdown()
        super.onDestroy()
    }

    private fun start(startId: Int) {
        if (destroyed) return
        // A start while the tunnel is up brings it down and up again on the stored config.
        if (state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED) teardown()
        broadcastState(ConnectionState.CONNECTING)
        foreground(R.string.notification_text_connecting)
        val store = AndroidPurchaseStore(this)
        val stored = ConfigStore(this).load() ?: return fail(getString(R.string.import_error_empty), startId)
        val endpoint = ActiveProbe.allocate()
        val config = try {
            TunInbounds.withProbeInbound(
                TunInbounds.withDns(TunInbounds.normalizeForVpnService(stored)),
                endpoint,
            )
        } catch (e: JsonParseException) {
            return fail(getString(R.string.import_error_not_json), startId)
        } catch (e: IllegalArgumentException) {
            return fail(getString(R.string.import_error_not_json), startId)
        }
        DiagLog.maskNodes(DiagReport.nodeAddresses(config))
        DiagLog.event("vpn", DiagReport.configSummary(config))

        // establish() gives null when the app is not (or no longer) prepared for VPN.
        val fd = (
            try {
                establish(config)
            } catch (e: RuntimeException) {
                // The system's refusals (IllegalArgumentException, IllegalStateException,
                // SecurityException) or any other failure to build the interface.
                return fail(e.message, startId)
            }
            ) ?: return fail(getString(R.string.vpn_permission_needed), startId)
        tun = fd

        val started = LibboxEngine(fd.fd)
        try {
            started.start(config)
        } catch (e: EngineUnavailableException) {
            return fail(getString(R.string.engine_unavailable), startId)
        } catch (e: EngineFailureException) {
            return fail(e.message, startId)
        }
        engine = started

        ActiveProbe.current = endpoint
        val traffic = TrafficMeter().apply { start() }
        meter = traffic
        client = EngineClient(onLogs = DiagLog::engine).apply { start() }
        foreground(R.string.notification_text_connected)
        ticker = HeartbeatTicker(
            api = ControlPlaneApi(BuildConfig.CONTROL_PLANE_BASE_URL, UrlConnectionTransport()),
            sessionToken = store::loadSessionToken,
            cumulativeBytes = traffic::total,
            onUsage = { result ->
                store.saveSubscriptionMeta(result.expiresAt, result.trafficRemaining)
                sendBroadcast(Intent(ACTION_USAGE).setPackage(packageName))
            },
            enforce = { reason ->
                store.saveNotice(reason.name)
                DiagLog.event("heartbeat", "enforced $reason")
                // Runs inside tick() on the worker; the ticker is dropped and never ticks again.
                stop(lastStartId)
            },
        )
        main.postDelayed(tick, HeartbeatTicker.FIRST_TICK_DELAY_MS)
        broadcastState(ConnectionState.CONNECTED)
    }

    private fun stop(startId: Int) {
        if (state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED) {
            broadcastState(ConnectionState.DISCONNECTING)
        }
        teardown()
        broadcastState(ConnectionState.DISCONNECTED)
        // With a newer start already queued, the service stays.
        stopSelf(startId)
    }

    private fun fail(detail: String?, startId: Int) {
        teardown()
        broadcastState(ConnectionState.ERROR, detail)
        stopSelf(startId)
    }

    /** Undoes each start step that ran, newest first; safe to repeat. */
    private fun teardown() {
        main.removeCallbacks(tick)
        ticker = null
        client?.stop()
        client = null
        meter?.stop()
        meter = null
        ActiveProbe.current = null
        engine?.stop()
        engine = null
        runCatching { tun?.close() }
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Builds the TUN interface from the config's TUN inbound (its addresses and MTU), routing all
     * traffic.
     */
    private fun establish(configJson: String): ParcelFileDescriptor? {
        val top = MiniJson.parse(configJson) as JsonValue.Obj
        val tunInbound = ((top.entries["inbounds"] as? JsonValue.Arr)?.items ?: emptyList())
            .filterIsInstance<JsonValue.Obj>()
            .first { (it.entries["type"] as? JsonValue.Str)?.value == "tun" }
        val builder = Builder().setSession(getString(R.string.app_name))
        (tunInbound.entries["mtu"] as? JsonValue.Num)?.raw?.toIntOrNull()?.let { builder.setMtu(it) }
        val addresses = when (val address = tunInbound.entries["address"]) {
            is JsonValue.Arr -> address.items
            null -> emptyList()
            else -> listOf(address)
        }
        // Each address is "host/prefix", for example "172.18.0.1/30"; the hosts are literals, so
        // getByName looks nothing up.
        for (cidr in addresses.mapNotNull { (it as? JsonValue.Str)?.value }) {
            builder.addAddress(InetAddress.getByName(cidr.substringBefore('/')), cidr.substringAfter('/').toInt())
        }
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
        builder.addRoute(InetAddress.getByName("::"), 0)
        return builder.establish()
    }

    private fun foreground(textRes: Int) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationApiHelper.channel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val notification = NotificationApiHelper.builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(textRes))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun broadcastState(next: ConnectionState, detail: String? = null) {
        state = next
        DiagLog.event("vpn", if (detail == null) next.name else "${next.name} $detail")
        sendBroadcast(
            Intent(ACTION_STATE)
                .setPackage(packageName)
                .putExtra(EXTRA_STATE, next.name)
                .putExtra(EXTRA_DETAIL, detail),
        )
    }

    private companion object {
        const val ACTION_STOP = "io.connect.app.action.STOP"
        const val ACTION_STATE = "io.connect.app.action.STATE"
        const val ACTION_USAGE = "io.connect.app.action.USAGE"
        const val EXTRA_STATE = "state"
        const val EXTRA_DETAIL = "detail"
        const val CHANNEL_ID = "vpn"
        const val NOTIFICATION_ID = 1
    }
}
