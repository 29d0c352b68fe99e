/*
 * Runs one diagnostic request through a loopback SOCKS5 proxy and turns the outcome into a
 * ProbeResult. run opens the raw socket, has Socks5 tunnel it to the target host on port 443,
 * hands it to the injectable tls step, then exchange writes a GET and parses the head. Each stage
 * wraps its IOException in a ProbeFailure tagged with that stage's phase, and one outer catch
 * turns any failure into a FAILED result. classify is used both for the final verdict and inside
 * exchange to decide whether the body is worth reading.
 */
package io.connect.app.core.diag

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Probes a [SiteTarget] through the local SOCKS5 proxy at `127.0.0.1` on the
 * endpoint's port: SOCKS5 handshake → TLS → HTTP GET → status, and reports
 * which stage broke:
 *
 *  - local:  nothing accepts on the local proxy port.
 *  - socks:  the SOCKS5 handshake failed.
 *  - tls:    the TLS handshake failed.
 *  - http:   the request got no usable status line.
 *  - ok/restricted:  a status came back; classified by code and `cf-mitigated`.
 *
 * For the `exit` target the `loc=` line of the response body is reported.
 *
 * Blocking IO.
 */
class SiteProbe(
    private val endpoint: ProbeEndpoint,
    private val tls: (Socket, String) -> Socket = ::systemTls,
    private val timeoutMs: Int = TIMEOUT_MS,
) {

    fun run(target: SiteTarget): ProbeResult {
        // The clock starts before connecting, so elapsed covers failed probes as well as
        // successful ones, in milliseconds.
        val t0 = System.nanoTime()
        fun elapsed(): Long = (System.nanoTime() - t0) / 1_000_000
        return try {
            // use closes the raw socket on every path; the TLS socket is not closed separately.
            Socket().use { socket ->
                socket.soTimeout = timeoutMs
                try {
                    socket.connect(InetSocketAddress("127.0.0.1", endpoint.port), LOCAL_CONNECT_TIMEOUT_MS)
                } catch (e: IOException) {
                    throw ProbeFailure(ProbePhase.LOCAL, describe(e), e)
                }

                try {
                    Socks5.handshake(
                        socket.getInputStream(),
                        socket.getOutputStream(),
                        endpoint.username,
                        endpoint.password,
                        target.host,
                        PORT,
                    )
                } catch (e: ProbeFailure) {
                    // A ProbeFailure raised inside the handshake keeps its own phase and message
                    // instead of being rewrapped as SOCKS.
                    throw e
                } catch (e: IOException) {
                    throw ProbeFailure(ProbePhase.SOCKS, describe(e), e)
                } catch (e: IllegalArgumentException) {
                    // A blank or over-long host or credential cannot go into a SOCKS request.
                    throw ProbeFailure(ProbePhase.SOCKS, describe(e), e)
                }

                val tlsSocket = try {
                    tls(socket, target.host)
                } catch (e: IOException) {
                    throw ProbeFailure(ProbePhase.TLS, describe(e), e)
                }

                val response = try {
                    exchange(tlsSocket, target)
                } catch (e: IOException) {
                    throw ProbeFailure(ProbePhase.HTTP, describe(e), e)
                }

                val verdict = classify(target, response.status, response.cfMitigated)
                ProbeResult(
                    target,
                    verdict,
                    elapsed(),
                    status = response.status,
                    cfMitigated = response.cfMitigated,
                    exitCountry = if (target.id == SiteTargets.EXIT_ID) field(response.body, "loc") else null,
                    bodyPreview = if (verdict != ProbeVerdict.OK) response.body.take(BODY_PREVIEW_CHARS).oneLine() else null,
                )
            }
        } catch (f: ProbeFailure) {
            // A certificate-trust failure on a host flagged `tolerateUntrustedCert`
            // counts as OK, marked `untrusted-cert`; every other failure is FAILED.
            if (f.phase == ProbePhase.TLS && target.tolerateUntrustedCert && isUntrustedCert(f)) {
                // This result carries no status, since no HTTP exchange took place.
                ProbeResult(target, ProbeVerdict.OK, elapsed(), detail = "untrusted-cert")
            } else {
                ProbeResult(target, ProbeVerdict.FAILED, elapsed(), failedAt = f.phase, detail = f.message)
            }
        }
    }

    private fun exchange(socket: Socket, target: SiteTarget): HttpResponse {
        val request = buildString {
            append("GET ").append(target.path).append(" HTTP/1.1\r\n")
            append("Host: ").append(target.host).append("\r\n")
            append("User-Agent: ").append(USER_AGENT).append("\r\n")
            append("Accept: */*\r\n")
            // Connection: close makes the server end the stream after the response, so the read
            // loops can stop at end of stream.
            append("Connection: close\r\n\r\n")
        }
        socket.getOutputStream().apply {
            write(request.toByteArray(Charsets.US_ASCII))
            flush()
        }

        val input = socket.getInputStream()
        val received = ByteArrayOutputStream()
        val chunk = ByteArray(2048)
        var headEnd = -1
        // Reads 2048-byte chunks and rescans the whole buffer for the blank line after each one.
        // If the stream ends first, headEnd stays -1.
        while (headEnd < 0) {
            val n = input.read(chunk)
            if (n < 0) break
            received.write(chunk, 0, n)
            // The check runs before the search. For example, a 17th full chunk brings the size to
            // 34816 and throws, even if the terminator is in that chunk.
            if (received.size() > MAX_HEAD_BYTES) throw IOException("response head too large")
            // ISO-8859-1 maps each byte to one char, so headEnd is also a byte offset into
            // received, which readBodyStart relies on.
            headEnd = received.toString(Charsets.ISO_8859_1.name()).indexOf("\r\n\r\n")
        }

        val head = received.toString(Charsets.ISO_8859_1.name())
            .let { if (headEnd >= 0) it.substring(0, headEnd) else it }
        // The regex has no multiline flag, so the status line must be at the very start of the
        // head.
        val statusMatch = STATUS_LINE.find(head) ?: throw IOException("no http status")
        val status = statusMatch.groupValues[1].toInt()
        // Takes the first header named cf-mitigated in any case, and keeps the text after its
        // first colon, trimmed.
        val cfMitigated = head.lineSequence()
            .firstOrNull { it.startsWith("cf-mitigated:", ignoreCase = true) }
            ?.substringAfter(':')?.trim()

        // The body is read only when the target asks for it or the verdict isn't OK,
        // and only if the end of the head was found.
        val body = if ((target.readBody || classify(target, status, cfMitigated) != ProbeVerdict.OK) &&
            headEnd >= 0
        ) {
            // +4 skips the CRLFCRLF. Body bytes that arrived with the head are already in received
            // and are kept.
            readBodyStart(input, received, headEnd + 4)
        } else {
            ""
        }

        return HttpResponse(status, cfMitigated, body)
    }

    private fun readBodyStart(input: InputStream, received: ByteArrayOutputStream, bodyStart: Int): String {
        val chunk = ByteArray(1024)
        try {
            // Body bytes are counted from bodyStart, so reading stops after 2048 body bytes, or
            // sooner at end of stream.
            while (received.size() - bodyStart < MAX_BODY_BYTES) {
                val n = input.read(chunk)
                if (n < 0) break
                received.write(chunk, 0, n)
            }
        } catch (e: IOException) {
            // Keep whatever body bytes already arrived.
        }
        val bytes = received.toByteArray()
        // Example: 3000 bytes received with bodyStart 500 gives 2500 body bytes, clamped to 2048
        // before decoding.
        return String(bytes, bodyStart, (bytes.size - bodyStart).coerceIn(0, MAX_BODY_BYTES), Charsets.UTF_8)
    }

    private class HttpResponse(val status: Int, val cfMitigated: String?, val body: String)

    companion object {
        /**
         * Default read timeout applied to the socket in run.
         */
        private const val TIMEOUT_MS = 8_000

        // Connect timeout for the loopback proxy port.
        private const val LOCAL_CONNECT_TIMEOUT_MS = 2_000
        /**
         * Used as the SOCKS destination port and as the TLS peer port.
         */
        private const val PORT = 443
        private const val MAX_HEAD_BYTES = 32 * 1024
        private const val MAX_BODY_BYTES = 2 * 1024
        private const val BODY_PREVIEW_CHARS = 200

        // Browser-like User-Agent sent with each request.
        private const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/126.0 Mobile Safari/537.36"

        /**
         * Matches "HTTP/1.1 200" and "HTTP/2 200" and captures the three-digit code.
         */
        private val STATUS_LINE = Regex("^HTTP/\\d(?:\\.\\d)? (\\d{3})")

        /**
         * Examples: expect {403} with status 403 gives OK; expect null with 301 gives OK, and with
         * 404 gives RESTRICTED.
         */
        internal fun classify(target: SiteTarget, status: Int, cfMitigated: String?): ProbeVerdict = when {
            // Any `cf-mitigated` header means RESTRICTED, whatever the HTTP status.
            cfMitigated != null -> ProbeVerdict.RESTRICTED
            else -> if (target.expect?.let { it.contains(status) } ?: (status in 200..399)) {
                ProbeVerdict.OK
            } else {
                ProbeVerdict.RESTRICTED
            }
        }

        /** Value of the first `key=value` line in a plain trace body, or null. */
        internal fun field(body: String, key: String): String? = body.lineSequence()
            .firstOrNull { it.startsWith("$key=") }
            ?.substringAfter('=')
            ?.trim()

        private fun String.oneLine(): String = replace(Regex("\\s+"), " ").trim()

        /**
         * Gives, for example, "SocketTimeoutException: Read timed out", cut to 160 chars.
         */
        private fun describe(e: Exception): String =
            "${e::class.java.simpleName}: ${e.message.orEmpty()}".take(160)

        /**
         * True iff a certificate-path or certificate failure is somewhere in the
         * throwable's cause chain.
         */
        private fun isUntrustedCert(e: Throwable): Boolean {
            // The walk starts at the cause because e itself is the ProbeFailure wrapper from run.
            var cause: Throwable? = e.cause
            while (cause != null) {
                if (cause is CertPathValidatorException || cause is CertificateException) return true
                cause = cause.cause
            }
            return false
        }

        /**
         * Default TLS step: the platform trust store with SNI and hostname
         * verification against the target host.
         */
        private fun systemTls(raw: Socket, host: String): Socket {
            // Layers TLS over the already-tunnelled socket; autoClose true makes closing the SSL
            // socket close the raw one too.
            val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, host, PORT, true) as SSLSocket
            // SNI is set explicitly to the target host.
            ssl.sslParameters = ssl.sslParameters.apply { serverNames = listOf(SNIHostName(host)) }
            ssl.startHandshake()
            // The hostname check runs after the handshake. Its SSLPeerUnverifiedException has no
            // certificate cause, so tolerateUntrustedCert never turns a mismatch into OK.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.session)) {
                throw SSLPeerUnverifiedException("hostname mismatch")
            }
            return ssl
        }
    }
}
