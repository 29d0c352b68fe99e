/*
 * Prepares the port, token and nonce for one probe run; current publishes it across threads.
 */
package io.connect.app.vpn

import io.connect.app.core.diag.ProbeEndpoint
import java.net.ServerSocket
import java.security.SecureRandom

/**
 * Per-run secrets/port for the active-path probe. [current] holds the endpoint of the
 * planned run, or null when none is set.
 */
object ActiveProbe {
    @Volatile
    var current: ProbeEndpoint? = null

    /** Claims a free local port and mints fresh token/nonce for the next run. */
    fun allocate(): ProbeEndpoint {
        // Port 0 makes the OS pick a free port; the socket closes once the port is read.
        val port = ServerSocket(0).use { it.localPort }
        return ProbeEndpoint(port, randomHex(), randomHex())
    }

    private fun randomHex(): String {
        val b = ByteArray(16)
        SecureRandom().nextBytes(b)
        // 16 random bytes give 32 lowercase hex characters.
        return b.joinToString("") { "%02x".format(it) }
    }
}
