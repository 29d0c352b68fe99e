package io.connect.app.core.diag

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * A minimal username/password SOCKS5 client handshake (RFC 1928 + RFC 1929), client side only. It runs over
 * whatever byte streams the caller hands over and does no timeouts of its own. Only username/password auth is
 * offered, and only CONNECT by domain name is issued.
 */
public object Socks5 {

    /**
     * Negotiate the method selection, authenticate and CONNECT, leaving the streams positioned at the
     * established tunnel. A rejected method or credentials, a refused CONNECT, an unknown bind address type or
     * a stream closed mid-handshake throws [ProbeFailure] tagged [ProbePhase.SOCKS]; an empty or over-long
     * username, password or host throws [IllegalArgumentException].
     */
    public fun handshake(
        input: InputStream,
        output: OutputStream,
        username: String,
        password: String,
        host: String,
        port: Int,
    ) {
        // Method selection: offer only username/password auth.
        output.write(byteArrayOf(0x05, 0x01, 0x02))
        output.flush()
        val methodReply = input.readExactly(2)
        if (methodReply[1].toInt() != 0x02) {
            throw ProbeFailure(ProbePhase.SOCKS, "auth method rejected")
        }
        // RFC 1929 sub-negotiation.
        val auth = ByteArrayOutputStream()
        auth.write(0x01)
        auth.writeLengthPrefixed(username)
        auth.writeLengthPrefixed(password)
        output.write(auth.toByteArray())
        output.flush()
        if (input.readExactly(2)[1].toInt() != 0x00) {
            throw ProbeFailure(ProbePhase.SOCKS, "auth failed")
        }
        // CONNECT to host:port.
        val connect = ByteArrayOutputStream()
        connect.write(byteArrayOf(0x05, 0x01, 0x00, 0x03))
        connect.writeLengthPrefixed(host)
        connect.write((port shr 8) and 0xFF)
        connect.write(port and 0xFF)
        output.write(connect.toByteArray())
        output.flush()
        val header = input.readExactly(4)
        val rep = header[1].toInt() and 0xFF
        if (rep != 0x00) {
            throw ProbeFailure(ProbePhase.SOCKS, "reply=$rep")
        }
        // Drain the bind address (4, 16 or length-prefixed domain bytes) and the two-byte port.
        when (header[3].toInt()) {
            0x01 -> input.readExactly(4 + 2)
            0x04 -> input.readExactly(16 + 2)
            0x03 -> input.readExactly((input.readExactly(1)[0].toInt() and 0xFF) + 2)
            else -> throw ProbeFailure(ProbePhase.SOCKS, "bad address type")
        }
    }

    private fun ByteArrayOutputStream.writeLengthPrefixed(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(bytes.size in 1..255) { "socks field length" }
        write(bytes.size)
        write(bytes)
    }

    private fun InputStream.readExactly(count: Int): ByteArray {
        val buffer = ByteArray(count)
        var offset = 0
        while (offset < count) {
            val read = read(buffer, offset, count - offset)
            if (read < 0) {
                throw ProbeFailure(ProbePhase.SOCKS, "closed during handshake")
            }
            offset += read
        }
        return buffer
    }
}
