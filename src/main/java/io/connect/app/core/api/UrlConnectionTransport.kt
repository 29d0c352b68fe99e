/*
 * Sends one HTTP request per call over HttpURLConnection, with an optional UTF-8 JSON body, and
 * returns the status code with the body text. Non-2xx responses are read from the error stream and
 * also come back as an HttpResponse rather than an exception. An optional watchdog on one shared
 * daemon timer disconnects the connection once the total deadline passes. The interrupted read
 * then fails, and the request reports a timeout IOException instead of partial data. readBody
 * enforces the optional byte cap while the body is being read.
 */
package io.connect.app.core.api

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

/** [HttpTransport] поверх [HttpURLConnection] без залежностей. */
class UrlConnectionTransport(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
    /**
     * Тверда стеля на розмір відповіді в байтах. 0 = без ліміту.
     */
    private val maxBodyBytes: Int = 0,
    /**
     * Загальна верхня межа на запит у мілісекундах. `readTimeoutMs` обмежує лише паузу між
     * байтами; при перевищенні цієї межі Timer розриває з'єднання, і читання завершується
     * `IOException`. 0 = без ліміту.
     */
    private val totalTimeoutMs: Long = 0L,
) : HttpTransport {
    @Throws(IOException::class)
    override fun request(
        method: String,
        url: String,
        body: String?,
        headers: Map<String, String>,
    ): HttpResponse {
        val connection = (URL(url).openConnection() as HttpURLConnection)
        connection.requestMethod = method
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        // Редиректи не виконуються: відповідь 3xx повертається як є.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        // Caller headers are applied after Accept and can replace it, but Content-Type below is
        // set later and overrides a caller value whenever a body is sent.
        headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val deadlineFired = AtomicBoolean(false)
        // Watchdog лише при заданому totalTimeoutMs; 0 — без ліміту.
        val deadline = if (totalTimeoutMs > 0) object : TimerTask() {
            override fun run() {
                deadlineFired.set(true)
                connection.disconnect() // kill the socket — the in-flight read throws IOException
            }
        }.also { deadlineTimer.schedule(it, totalTimeoutMs) } else null
        return try {
            try {
                if (body != null) {
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = connection.responseCode
                // For non-2xx codes the error stream may be null, and the body text is then empty.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.use(::readBody).orEmpty()
                // Якщо watchdog розірвав з'єднання під час читання, кидаємо IOException
                // замість того, щоб повернути часткову відповідь.
                if (deadlineFired.get()) throw IOException("response took longer than $totalTimeoutMs ms")
                HttpResponse(code, text)
            } catch (e: Exception) {
                // Any failure after the deadline fired, including the IOException caused by the
                // disconnect, is rethrown as the timeout error.
                if (deadlineFired.get()) throw IOException("response took longer than $totalTimeoutMs ms")
                throw e
            }
        } finally {
            // Cancelling stops the watchdog from firing on a finished request, and the disconnect
            // runs on both success and failure.
            deadline?.cancel()
            connection.disconnect()
        }
    }

    private fun readBody(stream: InputStream): String {
        // With no cap, the whole body is read as text in one pass.
        if (maxBodyBytes <= 0) return stream.bufferedReader().readText()
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        while (true) {
            val n = stream.read(buf)
            if (n < 0) break
            // The check runs before the bytes are kept. With a cap of 10000, 8192 bytes already
            // stored and a further read of 2000, 10192 exceeds the cap and the call throws.
            if (out.size() + n > maxBodyBytes) throw IOException("response larger than $maxBodyBytes bytes")
            out.write(buf, 0, n)
        }
        return out.toByteArray().toString(Charsets.UTF_8)
    }

    private companion object {
        // Один спільний daemon-Timer для watchdog'ів усіх запитів, без окремого потоку на запит.
        val deadlineTimer: Timer by lazy { Timer("http-deadline", true) }
    }
}
