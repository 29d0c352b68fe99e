/*
 * Drives the whole tunnel through MainActivity's Compose UI under Robolectric, with SystemPart
 * delivering service intents and waiting on the main looper. Connection state is read from the
 * STATE broadcasts the service sends, and engine output from the diagnostics log file. The stored
 * config has a selector over two SOCKS lines: a has a real listener on loopback, b points at a
 * port that was freed at once, so latency and site checks can tell them apart. Each test starts
 * with onboarding done and that config saved, and ends by stopping the service and closing line
 * a's listener.
 */
package io.connect.app.vpn

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import controlplane.ControlPlaneServer
import io.connect.app.BuildConfig
import io.connect.app.R
import io.connect.app.SystemPart
import io.connect.app.config.ConfigStore
import io.connect.app.core.diag.DiagLog
import io.connect.app.core.diag.SiteTargets
import io.connect.app.core.heartbeat.HeartbeatTicker
import io.connect.app.ui.ConnectViewModel
import io.connect.app.ui.MainActivity
import io.connect.app.ui.OnboardingStore
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The tunnel's jobs driven through MainActivity, the test playing the system's part. */
@RunWith(AndroidJUnit4::class)
class TunnelFlowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val loopback = InetAddress.getLoopbackAddress()

    /** Line a's server listens; line b's port has nobody behind it. */
    private val lineA = ServerSocket(0, 50, loopback)
    /**
     * The socket is closed as soon as its port is read, so nothing listens on deadPort.
     */
    private val deadPort = ServerSocket(0, 50, loopback).use { it.localPort }
    /**
     * The mixed inbound and the TUN's sniff are what normalizing removes; the test later checks
     * that only the TUN and the probe inbound reach the engine.
     */
    private val config = """{"inbounds":[{"type":"tun","tag":"tun-in","address":["10.9.0.1/30"],"mtu":1400,"sniff":true},
        {"type":"mixed","tag":"mixed-in","listen_port":2080}],
        "outbounds":[{"type":"selector","tag":"proxy","outbounds":["a","b"],"default":"a"},
        {"type":"socks","tag":"a","server":"127.0.0.1","server_port":${lineA.localPort}},
        {"type":"socks","tag":"b","server":"127.0.0.2","server_port":$deadPort},{"type":"direct","tag":"direct"}],
        "route":{"final":"proxy"}}"""

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * As the outer rule, this runs before the compose rule launches the activity, so onboarding is
     * already marked done and the config already saved when MainActivity starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            OnboardingStore.markDone(app)
            ConfigStore(app).save(config)
        }
    }).around(compose)

    private val sys = SystemPart(app)

    private fun text(id: Int) = app.getString(id)
    /**
     * Scrolls first so that buttons below the visible area can still be clicked.
     */
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()
    private fun tab(id: Int) = compose.onNodeWithContentDescription(text(id)).performClick()
    private fun shows(id: Int) = compose.onNodeWithText(text(id)).assertExists()
    /**
     * Counts every node showing the text, used to check that each site target got a row.
     */
    private fun count(id: Int) = compose.onAllNodes(hasText(text(id))).fetchSemanticsNodes().size
    /**
     * The state extra of each STATE broadcast, oldest first.
     */
    private fun states(): List<String?> = try {
        shadowOf(app).broadcastIntents
            .filter { it.action == "io.connect.app.action.STATE" }.map { it.getStringExtra("state") }
    } catch (_: ConcurrentModificationException) {
        states() // the service's worker thread sent a broadcast while the list was read
    }
    private fun log() = File(app.filesDir, "diag/connect.log").let { if (it.exists()) it.readText() else "" }
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The texts of a line's row on the Lines tab. */
    private fun row(tag: String) = compose.onNode(hasText(tag) and hasClickAction()).fetchSemanticsNode()
        .config[SemanticsProperties.Text].map { it.text }

    /**
     * Only the latest broadcast has to match, so an earlier visit to the same state does not end
     * the wait; waitForIdle then lets the UI catch up with that state.
     */
    private fun awaitState(state: ConnectionState) {
        sys.deliverServiceIntents()
        sys.awaitMain { states().lastOrNull() == state.name }
        compose.waitForIdle()
    }

    private fun connect() {
        click(R.string.connect)
        awaitState(ConnectionState.CONNECTED)
    }

    /** Account, Advanced: [next] replaces the config in the editor, then Apply and connect. */
    private fun applyConfig(next: String) {
        tab(R.string.tab_account)
        click(R.string.acc_advanced)
        // The editor is found by holding exactly the stored config, so this works only while
        // config is still the stored one.
        compose.onNode(hasSetTextAction() and hasText(config)).performScrollTo().performTextReplacement(next)
        click(R.string.import_apply)
    }

    /**
     * STOP is sent even after tests that end disconnected or in error; the wait ends once
     * DISCONNECTED is the latest broadcast.
     */
    @After fun stopTunnel() {
        app.startService(Intent(app, ConnectVpnService::class.java).setAction("io.connect.app.action.STOP"))
        awaitState(ConnectionState.DISCONNECTED)
        lineA.close()
    }

    @Test
    fun storedConfigConnectsWithNotificationAndDisconnects() {
        // Taken from the activity's provider, so it is the same view model the screen observes.
        val vm = ViewModelProvider(compose.activity)[ConnectViewModel::class.java]
        val seen = mutableListOf<ConnectionState>()
        // The Unconfined dispatcher makes the collector record each state as it is emitted, and
        // consecutive repeats are skipped.
        val watch = CoroutineScope(Dispatchers.Unconfined)
        watch.launch { vm.state.collect { if (seen.lastOrNull() != it.connection) seen += it.connection } }
        connect()
        watch.cancel()
        assertEquals(listOf(ConnectionState.DISCONNECTED, ConnectionState.CONNECTING, ConnectionState.CONNECTED), seen)
        shows(R.string.status_connected)
        // The interface is the config's one TUN inbound; the engine got the DNS block added.
        val tun = sys.vpnConfig!!
        assertEquals(listOf("10.9.0.1/30"), tun.addresses.map { it.toString() })
        assertEquals(1400, tun.mtu)
        sys.awaitMain { "dns=true" in log() }
        assertTrue(ActiveProbe.current != null)
        sys.awaitMain { "inbound/socks" in log() }
        val inbounds = log().lines().filter { "[box/info] inbound/" in it }
        // Exactly two lines: the mixed inbound was dropped on the way, leaving the TUN and the
        // probe's SOCKS inbound.
        assertEquals(2, inbounds.size)
        assertTrue(inbounds.toString(), "inbound/tun[tun-in]" in inbounds[0] && "inbound/socks[probe-in] at " in inbounds[1] && ":${ActiveProbe.current!!.port} " in inbounds[1])
        val posted = notifications().single()
        assertEquals(text(R.string.notification_text_connected), posted.extras.getString(Notification.EXTRA_TEXT))

        click(R.string.disconnect)
        awaitState(ConnectionState.DISCONNECTED)
        shows(R.string.status_disconnected)
        // Disconnecting clears the active probe and removes the notification.
        assertNull(ActiveProbe.current)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun pastedConfigTheEngineRefusesEndsInErrorWithItsDetail() {
        // The only outbound has no tag, which the engine refuses with the detail shown later.
        val refused = """{"outbounds":[{"type":"direct"}]}"""
        applyConfig(refused)
        awaitState(ConnectionState.ERROR)
        // The refused config stays saved.
        assertEquals(refused, ConfigStore(app).load())
        tab(R.string.tab_connect)
        shows(R.string.status_error)
        compose.onNodeWithText("config has no tagged outbounds").assertExists()
    }

    @Test
    fun latencyTestShowsTheListeningLinesDelayAndTheOthersTimeout() {
        connect()
        tab(R.string.tab_lines)
        click(R.string.delay_retest)
        // Line a's listener accepts the connect, so its row gets a delay in milliseconds.
        sys.awaitMain { row("a").any { it.matches(Regex("\\d+ мс")) } }
        // The answers' wait ends; a line without one reads as a timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        compose.waitForIdle()
        assertTrue(row("b").toString(), text(R.string.delay_timeout) in row("b"))
    }

    @Test
    fun applyAndConnectWhileConnectedRestartsTheEngineOnTheNewLines() {
        connect()
        // Every quoted "a" becomes "c": the outbound's tag, the selector's member and its default.
        applyConfig(config.replace("\"a\"", "\"c\""))
        sys.deliverServiceIntents()
        // A second CONNECTED broadcast in the history means the engine was restarted on the new
        // config.
        sys.awaitMain { states().count { it == ConnectionState.CONNECTED.name } == 2 }
        tab(R.string.tab_lines)
        click(R.string.delay_retest)
        sys.awaitMain { row("c").any { it.matches(Regex("\\d+ мс")) } }
    }

    @Test
    fun siteChecksGiveEveryTargetARowAndTheLineDownVerdict() {
        connect()
        tab(R.string.tab_lines)
        // Nothing answers on the probe's port: the device side failed, the line is not proven down.
        click(R.string.check_start)
        // With nothing listening on the probe's port, each target fails on the device side only.
        sys.awaitMain { count(R.string.check_failed_local) == SiteTargets.ALL.size }
        compose.onNodeWithText(text(R.string.check_failed_line)).assertDoesNotExist()
        // The SOCKS inbound answers but refuses the probe's method: every exit target fails on the line.
        val socks = ServerSocket(ActiveProbe.current!!.port, 50, loopback)
        thread(isDaemon = true) {
            // Reads the SOCKS5 greeting and answers version 5 with method 0xFF, which the standard
            // defines as no acceptable method; runCatching ends the loop once closing the socket
            // makes accept throw.
            runCatching { while (true) socks.accept().use { it.getInputStream().read(ByteArray(3)); it.getOutputStream().write(byteArrayOf(5, -1)) } }
        }
        click(R.string.check_start)
        // Now every target counts as a line failure and none as local.
        sys.awaitMain { count(R.string.check_failed) == SiteTargets.ALL.size && count(R.string.check_failed_local) == 0 }
        shows(R.string.check_failed_line)
        socks.close()
    }

    @Test
    fun heartbeatSendsNothingWithoutASessionToken() {
        // The control plane's stand-in on its loopback port: no heartbeat may reach it. Ticks and
        // the stop run in turn on the service's worker, so DISCONNECTED comes after every tick.
        ControlPlaneServer(URI(BuildConfig.CONTROL_PLANE_BASE_URL).port).use { controlPlane ->
            connect()
            // Moves the main looper past the first tick and one more interval, so ticks were due
            // before the disconnect.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HeartbeatTicker.FIRST_TICK_DELAY_MS + HeartbeatTicker.INTERVAL_MS))
            click(R.string.disconnect)
            awaitState(ConnectionState.DISCONNECTED)
            assertTrue(controlPlane.requests.none { "/v1/heartbeat" in it })
        }
        // Nothing was even logged for a heartbeat.
        assertTrue(log().lines().none { "[heartbeat]" in it })
    }

    @Test
    fun diagnosticsExportSharesTheScrubbedHeaderAndLog() {
        connect()
        // Adds an engine line at info level naming line b's server address, which the export has
        // to scrub.
        DiagLog.engine(listOf(4 to "outbound/socks[b]: dial 127.0.0.2:$deadPort refused"))
        tab(R.string.tab_account)
        click(R.string.acc_export)
        sys.awaitMain { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared file's URI sits in the stream extra of the intent wrapped inside the chooser.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content" to "io.connect.app.diag", uri.scheme to uri.authority)
        val file = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        assertTrue(file, file.startsWith("app: v0.1.17 (18)") && "state: connection=CONNECTED" in file)
        val log = file.substringAfter("----- log -----\n")
        // The export replaces line b's address with a node placeholder and keeps the port; the raw
        // address appears nowhere in the file.
        assertTrue(log, "[vpn] CONNECTED" in log && "dial <node:b>:$deadPort" in log && "127.0.0.2" !in file)
    }
}
