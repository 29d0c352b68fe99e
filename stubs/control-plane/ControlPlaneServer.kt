/*
 * A stand-in for the provider's control plane, not its server: plain HTTP on loopback with the
 * routes ControlPlaneApi calls, its plan catalog, trial availability and latest release read from
 * catalog.json beside this file. Billing answers unpaid: a checkout makes an order and a payment
 * page, and the order's code stays pending; nothing here ever pays it. Activation and trial grants
 * are licence checks and are always refused, and the session routes answer 401 to every token,
 * since none can be had. Each request is kept in [requests], so a caller can see what was sent.
 */
package controlplane

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.connect.app.core.JsonValue
import io.connect.app.core.MiniJson
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ControlPlaneServer(
    port: Int,
    dataFile: File = File("stubs/control-plane/catalog.json"),
) : AutoCloseable {
    private val data = (MiniJson.parse(dataFile.readText()) as JsonValue.Obj).entries
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Orders by token: the code once paid, an empty string while unpaid. */
    val orders = ConcurrentHashMap<String, String>()

    /** Every request as "METHOD path body", oldest first. */
    val requests = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        requests += "$method $path $body".trimEnd()
        val (status, reply) = route(method, path, body)
        val bytes = reply.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", if (path.startsWith("/pay/")) "text/plain; charset=utf-8" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(method: String, path: String, body: String): Pair<Int, String> = when {
        method == "POST" && path == "/v1/pay/app-plans" || method == "GET" && path == "/v1/pay/plans" ->
            200 to json("plans" to data.getValue("plans"))
        method == "POST" && path.startsWith("/v1/pay/checkout/") -> checkout(body)
        method == "GET" && path.startsWith("/v1/pay/code/") -> when (val code = orders[path.substringAfterLast('/')]) {
            null -> 404 to error("order_not_found")
            "" -> 200 to json("status" to JsonValue.Str("pending"))
            else -> 200 to json("status" to JsonValue.Str("ready"), "code" to JsonValue.Str(code))
        }
        method == "GET" && path.startsWith("/pay/") -> orders[path.removePrefix("/pay/")]
            ?.let { 200 to "Order ${path.removePrefix("/pay/")}: unpaid. This stand-in takes no payment." }
            ?: (404 to "No such order.")
        method == "POST" && path == "/v1/activate" -> 403 to error("activation_refused")
        method == "GET" && path == "/v1/trial" -> 200 to json("available" to data.getValue("trial_available"))
        method == "POST" && path == "/v1/trial" -> 503 to error("trial_unavailable")
        method == "POST" && path in SESSION_ROUTES -> 401 to error("invalid_session")
        method == "GET" && path == "/v1/app/latest" -> 200 to json("latest" to data.getValue("latest"))
        else -> 404 to error("not_found")
    }

    /** Opens an unpaid order for a listed plan; a limited offer with no seats left is refused. */
    private fun checkout(body: String): Pair<Int, String> {
        val planId = ((MiniJson.parse(body) as JsonValue.Obj).entries["plan_id"] as? JsonValue.Str)?.value
        val plan = (data.getValue("plans") as JsonValue.Arr).items.map { (it as JsonValue.Obj).entries }
            .firstOrNull { (it["plan_id"] as? JsonValue.Str)?.value == planId }
            ?: return 404 to error("plan_not_found")
        val seats = (plan["offer_remaining"] as? JsonValue.Num)?.raw?.toInt()
        if (plan.containsKey("offer_total") && (seats ?: 0) <= 0) return 403 to error("offer_unavailable")
        val token = UUID.randomUUID().toString()
        orders[token] = ""
        return 200 to json("payment_url" to JsonValue.Str("$baseUrl/pay/$token"), "order_token" to JsonValue.Str(token))
    }

    private fun json(vararg entries: Pair<String, JsonValue>) = MiniJson.serialize(JsonValue.Obj(linkedMapOf(*entries)))

    private fun error(code: String) = json("detail" to JsonValue.Obj(mapOf("error" to JsonValue.Str(code))))

    private companion object {
        val SESSION_ROUTES = setOf("/v1/config", "/v1/heartbeat", "/v1/status", "/v1/referral")
    }
}
