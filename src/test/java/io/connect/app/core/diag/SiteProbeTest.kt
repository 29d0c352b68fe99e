/*
 * Runs SiteProbe against a one-connection SOCKS5 peer on loopback. Each test sets the peer's
 * answers and the TLS step, a function from socket and host to socket, then checks the verdict,
 * phase, detail and what the peer recorded. Targets are looked up by id in SiteTargets.ALL.
 */
package io.connect.app.core.diag

import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The probe's SOCKS5, TLS and HTTP stages against a loopback peer, TLS being the injectable step. */
class SiteProbeTest {
    private val target = SiteTargets.ALL.associateBy { it.id }

    /**
     * The engine's SOCKS inbound for one connection: it answers the method choice with [method],
     * the login with [auth], the CONNECT with [reply], then the request with [http].
     */
    private class Peer(
        val method: Int = 2,
        val auth: Int = 0,
        val reply: ByteArray = byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 80),
        val http: String = "",
    ) {
        /**
         * Port 0 picks a free port on the loopback address.
         */
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val endpoint = ProbeEndpoint(server.localPort, "user", "secret")
        /**
         * login, connect and request are filled in by the peer's thread as the probe's bytes
         * arrive.
         */
        var login = ""
        var connect = ""
        var request = ""

        /**
         * A single connection is accepted, then the socket is closed. Errors from an early
         * disconnect are swallowed.
         */
        init {
            thread(isDaemon = true) { runCatching { server.use { s -> s.accept().use { serve(it) } } } }
        }

        /**
         * Each early return ends the exchange at that stage, letting the probe see a refusal.
         */
        private fun serve(socket: Socket) {
            val input = DataInputStream(socket.getInputStream())
            val out = socket.getOutputStream()
            fun field() = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
            // The greeting is read as exactly three bytes, so the probe must offer exactly one
            // method.
            input.readFully(ByteArray(3))
            out.write(byteArrayOf(5, method.toByte()))
            if (method != 2) return
            // The username/password sub-negotiation version byte, then username and password, each
            // prefixed by its length.
            input.readByte()
            login = field() + ":" + field()
            out.write(byteArrayOf(1, auth.toByte()))
            if (auth != 0) return
            // Version, command, reserved and address type are read here. The address is then read
            // as length-prefixed, so the probe must send the target by domain name.
            input.readFully(ByteArray(4))
            connect = field() + ":" + input.readUnsignedShort()
            out.write(reply)
            if (reply[1] != 0.toByte()) return
            val head = StringBuilder()
            // The request head is read byte by byte up to the blank line.
            while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
            request = head.toString()
            out.write(http.toByteArray())
        }
    }

    /**
     * A TLS step that returns the socket unchanged, so HTTP goes over the plain connection.
     */
    private val plain: (Socket, String) -> Socket = { socket, _ -> socket }

    @Test
    fun exitCheckTunnelsToTheTargetAndReadsTheExitCountry() {
        // The CONNECT answer names its bind address by domain, which the handshake must drain.
        val bound = "proxy.local".toByteArray()
        // The bytes 1 and -69 are 0x01BB, port 443. The exit country comes from the body's loc=
        // line.
        val peer = Peer(reply = byteArrayOf(5, 0, 0, 3, bound.size.toByte()) + bound + byteArrayOf(1, -69), http = "HTTP/1.1 200 OK\r\n\r\nfl=1\nloc=NL\n")
        var tlsHost = ""
        // The TLS step records which host it was asked to verify.
        val result = SiteProbe(peer.endpoint, { socket, host -> tlsHost = host; socket }).run(target.getValue("exit"))
        assertEquals(ProbeVerdict.OK, result.verdict)
        assertEquals(200 to "NL", result.status to result.exitCountry)
        assertEquals("user:secret", peer.login)
        assertEquals("www.cloudflare.com:443", peer.connect)
        assertEquals("www.cloudflare.com", tlsHost)
        // The request must carry the Host header and Connection: close.
        assertTrue(peer.request, "Host: www.cloudflare.com\r\n" in peer.request && "Connection: close\r\n" in peer.request)
    }

    @Test
    fun verdictFollowsTheTargetsExpectedStatusesAndCloudflaresMitigation() {
        // The cf-mitigated header makes a 200 RESTRICTED. The body preview collapses the newline
        // and spaces to single spaces.
        val restricted = Peer(http = "HTTP/1.1 200 OK\r\ncf-mitigated: challenge\r\n\r\nJust a\n  moment")
        val result = SiteProbe(restricted.endpoint, plain).run(target.getValue("chatgpt"))
        assertEquals(ProbeVerdict.RESTRICTED to "challenge", result.verdict to result.cfMitigated)
        assertEquals("Just a moment", result.bodyPreview)
        val openai = target.getValue("openai")
        // Statuses are judged per target: 401 is fine for openai but 200 is not, and telegram
        // accepts 302 but not 404.
        assertEquals(ProbeVerdict.OK, SiteProbe.classify(openai, 401, null))
        assertEquals(ProbeVerdict.RESTRICTED, SiteProbe.classify(openai, 200, null))
        assertEquals(ProbeVerdict.OK, SiteProbe.classify(target.getValue("telegram"), 302, null))
        assertEquals(ProbeVerdict.RESTRICTED, SiteProbe.classify(target.getValue("telegram"), 404, null))
    }

    @Test
    fun eachStagesFailureIsReportedWithItsPhase() {
        val refusedTls: (Socket, String) -> Socket = { _, _ -> throw SSLHandshakeException("handshake_failure") }
        // The port is bound, then released, so nothing listens there and the connect fails in the
        // LOCAL phase.
        val deadPort = ServerSocket(0).use { it.localPort }
        // One case per stage: rejected method, failed login, SOCKS reply code 5, a refused
        // handshake, and an answer without an HTTP status line.
        val cases = listOf(
            Triple(SiteProbe(ProbeEndpoint(deadPort, "u", "p"), plain), ProbePhase.LOCAL, null),
            Triple(SiteProbe(Peer(method = 0xFF).endpoint, plain), ProbePhase.SOCKS, "auth method rejected"),
            Triple(SiteProbe(Peer(auth = 1).endpoint, plain), ProbePhase.SOCKS, "auth failed"),
            Triple(SiteProbe(Peer(reply = byteArrayOf(5, 5, 0, 1)).endpoint, plain), ProbePhase.SOCKS, "reply=5"),
            Triple(SiteProbe(Peer().endpoint, refusedTls), ProbePhase.TLS, null),
            Triple(SiteProbe(Peer(http = "hello\r\n\r\n").endpoint, plain), ProbePhase.HTTP, null),
        )
        for ((probe, phase, detail) in cases) {
            val result = probe.run(target.getValue("telegram"))
            assertEquals(result.toString(), ProbeVerdict.FAILED to phase, result.verdict to result.failedAt)
            if (detail != null) assertEquals(detail, result.detail)
        }
    }

    @Test
    fun anUntrustedCertificateCountsAsReachedOnlyWhereTheTargetToleratesIt() {
        // A handshake failure caused by a CertificateException.
        val untrusted: (Socket, String) -> Socket = { _, _ -> throw SSLHandshakeException("untrusted").apply { initCause(CertificateException("self-signed")) } }
        // For a target that tolerates it, the result is OK with detail untrusted-cert. No HTTP is
        // sent, so the status stays null.
        val domestic = SiteProbe(Peer().endpoint, untrusted).run(target.getValue("sberbank"))
        assertEquals(ProbeVerdict.OK to "untrusted-cert", domestic.verdict to domestic.detail)
        assertNull(domestic.status)
        assertEquals(ProbePhase.TLS, SiteProbe(Peer().endpoint, untrusted).run(target.getValue("telegram")).failedAt)
        // A TLS error without a certificate cause fails even for the tolerant target.
        val otherTlsError: (Socket, String) -> Socket = { _, _ -> throw IOException("reset") }
        assertEquals(ProbePhase.TLS, SiteProbe(Peer().endpoint, otherTlsError).run(target.getValue("sberbank")).failedAt)
    }

    @Test
    fun aTargetWithoutHostFailsAtSocksInsteadOfThrowing() {
        // The google target has no host, so the probe reports a SOCKS failure instead of throwing.
        val result = SiteProbe(Peer().endpoint, plain).run(target.getValue("google"))
        assertEquals(ProbeVerdict.FAILED to ProbePhase.SOCKS, result.verdict to result.failedAt)
    }
}
