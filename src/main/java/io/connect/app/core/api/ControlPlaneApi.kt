/*
 * Implements the blocking control-plane client. Each public method builds its JSON body as text
 * using quote, sends it through request or call to the transport, and maps the top-level object
 * into a result type using the str/num/boolOrFalse helpers. request turns transport IOExceptions
 * into ApiError.Network. call also turns non-2xx responses into ApiError.Http, carrying the code
 * found by errorCode. parseObj requires a top-level object and throws Malformed otherwise.
 * fetchCode is the only method that uses request directly, so it can treat a 404 as a result. The
 * class holds no mutable state, so every call is independent.
 */
package io.connect.app.core.api

import io.connect.app.core.JsonParseException
import io.connect.app.core.JsonValue
import io.connect.app.core.MiniJson
import java.io.IOException

/**
 * 控制面客户端。请求经构造传入的 [transport] 同步发出，调用阻塞。
 *
 * [baseUrl] 尾部的 "/" 会被去掉后再拼接路径。
 */
class ControlPlaneApi(
    private val baseUrl: String,
    private val transport: HttpTransport,
) : ControlPlane, SessionApi, TrialApi, UpdateApi, ReferralApi {
    /** 列套餐（/v1/pay/app-plans 优先；返回 404/405 时降级公开 /v1/pay/plans）。 */
    override fun listPlans(deviceFingerprint: String, trialKey: String?): List<PlanOffer> {
        // The body is built as text and quote escapes each value. trial_key is left out entirely,
        // not sent as null, when it is absent.
        val body = buildString {
            append("""{"device_fingerprint":""").append(quote(deviceFingerprint))
            if (trialKey != null) append(""","trial_key":""").append(quote(trialKey))
            append("}")
        }
        val json = try {
            // If this POST returns 404 or 405, the fallback is a GET with no body, so the
            // fingerprint and trial key are not sent to the public route.
            call("POST", "/v1/pay/app-plans", body)
        } catch (e: ApiError.Http) {
            // 仅"接口还没有 / 不支持 POST"才降级到公开路由；其余错误原样上抛。
            if (e.status == 404 || e.status == 405) call("GET", "/v1/pay/plans") else throw e
        }
        // Both routes must return a plans array. An empty array gives an empty list, but a missing
        // or non-array field fails the whole call.
        val arr = json["plans"] as? JsonValue.Arr
            ?: throw ApiError.Malformed("plans 不是数组")
        return arr.items.map { p ->
            val o = (p as? JsonValue.Obj)?.entries ?: throw ApiError.Malformed("plans 元素不是对象")
            // price is read without throwing, so a missing or non-numeric price becomes null.
            // traffic_mb and duration_days are required and are truncated from Double, so 30.0
            // becomes 30.
            PlanOffer(
                planId = o.str("plan_id"),
                title = o.str("title"),
                trafficMb = o.num("traffic_mb").toLong(),
                durationDays = o.num("duration_days").toInt(),
                price = (o["price"] as? JsonValue.Num)?.raw?.toDoubleOrNull(),
                currency = o.str("currency"),
                trafficPeriodDays = o.intOrNull("traffic_period_days"),
                offerRemaining = o.intOrNull("offer_remaining"),
                offerTotal = o.intOrNull("offer_total"),
            )
        }
    }

    /**
     * provider is inserted as a path segment. The response must carry both payment_url and
     * order_token, and fetchCode later polls with that token.
     */
    override fun createCheckout(
        provider: String,
        planId: String,
        deviceFingerprint: String,
        trialKey: String?,
    ): CheckoutTicket {
        val body = buildString {
            append("""{"plan_id":""").append(quote(planId))
            append(""","device_fingerprint":""").append(quote(deviceFingerprint))
            if (trialKey != null) append(""","trial_key":""").append(quote(trialKey))
            append("}")
        }
        val json = call("POST", "/v1/pay/checkout/$provider", body)
        return CheckoutTicket(json.str("payment_url"), json.str("order_token"))
    }

    /** 轮询订单；404=令牌无效。 */
    override fun fetchCode(orderToken: String): CodeStatus {
        // Uses request instead of call so that a 404 becomes NotFound instead of an exception.
        // Any other error status throws Http, as call does; a success has its body parsed.
        val resp = request("GET", "/v1/pay/code/$orderToken")
        if (resp.status == 404) return CodeStatus.NotFound
        if (!resp.isSuccess) throw ApiError.Http(resp.status, errorCode(resp.body))
        val json = parseObj(resp)
        // A "ready" status also requires a code string. A missing status field throws Malformed
        // instead of mapping to NotFound.
        return when (json.str("status")) {
            "ready" -> CodeStatus.Ready(json.str("code"))
            "pending" -> CodeStatus.Pending
            else -> CodeStatus.NotFound // 未知状态按失败处理
        }
    }

    /**
     * Exchanges a code for a session token and a subscription, parsed by parseActivated, which
     * startTrial also uses.
     */
    override fun activate(code: String, deviceFingerprint: String): ActivateResponse =
        parseActivated(
            call(
                "POST",
                "/v1/activate",
                """{"code":${quote(code)},"device_fingerprint":${quote(deviceFingerprint)}}""",
            ),
        )

    /** GET /v1/trial：服务端返回是否可领免费试用。 */
    override fun trialAvailable(): Boolean =
        (call("GET", "/v1/trial")["available"] as? JsonValue.Bool)?.value
            ?: throw ApiError.Malformed("字段 available 不是布尔")

    /**
     * promo_code is sent only when given. The response must hold the trial code plus the same
     * session_token and subscription fields as activate. promo_applied defaults to false when
     * missing.
     */
    override fun startTrial(deviceFingerprint: String, trialKey: String, promoCode: String?): TrialGrant {
        val body = buildString {
            append("""{"device_fingerprint":""").append(quote(deviceFingerprint))
            append(""","trial_key":""").append(quote(trialKey))
            if (promoCode != null) append(""","promo_code":""").append(quote(promoCode))
            append("}")
        }
        val json = call("POST", "/v1/trial", body)
        return TrialGrant(
            code = json.str("code"),
            activated = parseActivated(json),
            promoApplied = json.boolOrFalse("promo_applied"),
        )
    }

    /**
     * config may be any JSON type and only its presence is checked. It is serialized back to text
     * with MiniJson so callers receive a string.
     */
    override fun fetchConfig(sessionToken: String): FetchedConfig {
        val json = call("POST", "/v1/config", """{"session_token":${quote(sessionToken)}}""")
        val config = json["config"] ?: throw ApiError.Malformed("缺 config")
        return FetchedConfig(
            configJson = MiniJson.serialize(config),
            expiresAt = json.strOrNull("expires_at"),
            trafficRemaining = json.num("traffic_remaining").toLong(),
        )
    }

    /**
     * 心跳。[bytesDelta] 为本次上报的流量增量，不能为负。
     */
    override fun heartbeat(sessionToken: String, bytesDelta: Long): HeartbeatResult {
        // This check runs before any network call, so a negative delta throws
        // IllegalArgumentException rather than an ApiError.
        require(bytesDelta >= 0) { "bytesDelta 不能为负" }
        // bytes_delta is written as a bare JSON number, so 4096 becomes "bytes_delta":4096.
        val body = """{"session_token":${quote(sessionToken)},"bytes_delta":$bytesDelta}"""
        val json = call("POST", "/v1/heartbeat", body)
        return HeartbeatResult(
            trafficRemaining = json.num("traffic_remaining").toLong(),
            expiresAt = json.strOrNull("expires_at"),
            revoked = json.boolOrFalse("revoked"),
            expired = json.boolOrFalse("expired"),
        )
    }

    /**
     * online_devices and traffic_remaining are required, expires_at may be missing, and expired
     * defaults to false.
     */
    override fun status(sessionToken: String): StatusInfo {
        val json = call("POST", "/v1/status", """{"session_token":${quote(sessionToken)}}""")
        return StatusInfo(
            trafficRemaining = json.num("traffic_remaining").toLong(),
            expiresAt = json.strOrNull("expires_at"),
            onlineDevices = json.num("online_devices").toInt(),
            expired = json.boolOrFalse("expired"),
        )
    }

    /** 领取/查询邀请链接与激励配置（由服务端返回）。 */
    override fun invite(sessionToken: String): InviteInfo {
        // All seven fields are required, so a single missing or mistyped one fails the call with
        // Malformed.
        val json = call("POST", "/v1/referral", """{"session_token":${quote(sessionToken)}}""")
        return InviteInfo(
            code = json.str("code"),
            link = json.str("link"),
            rewardDays = json.num("reward_days").toInt(),
            inviteeTrialDays = json.num("invitee_trial_days").toInt(),
            inviteeTrialGb = json.num("invitee_trial_gb").toInt(),
            maxRewards = json.num("max_rewards").toInt(),
            windowDays = json.num("window_days").toInt(),
        )
    }

    /** 当前平台最新版本；latest:null → null。 */
    override fun latestRelease(): ReleaseInfo? {
        // 本端点发送中性 UA。
        val json = call("GET", "/v1/app/latest?platform=android", headers = NEUTRAL_HEADERS)
        // The latest key must be present even when empty. A missing key is Malformed, while an
        // explicit null means there is no release.
        if (!json.containsKey("latest")) throw ApiError.Malformed("缺 latest")
        val latest = json["latest"]
        if (latest == JsonValue.Null) return null
        val o = (latest as? JsonValue.Obj)?.entries
            ?: throw ApiError.Malformed("latest 不是对象")
        // version_code is parsed from the raw text with toLongOrNull, so 42.0 or 4.2e1 is rejected
        // even though num would accept it.
        val versionCode = (o["version_code"] as? JsonValue.Num)?.raw?.toLongOrNull()
            ?: throw ApiError.Malformed("字段 version_code 不是整数")
        return ReleaseInfo(
            versionCode = versionCode,
            versionName = o.str("version_name"),
            downloadUrl = o.str("download_url"),
        )
    }

    // ---- HTTP 基础设施 ----

    /** 发请求拿原始响应。传输层 IOException 统一转 [ApiError.Network]。 */
    private fun request(
        method: String,
        path: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponse = try {
        // trimEnd strips every trailing slash. Since each path starts with "/", the base and path
        // always join with exactly one slash.
        transport.request(method, baseUrl.trimEnd('/') + path, body, headers)
    } catch (e: IOException) {
        // When the exception message is null, the class name is used instead.
        throw ApiError.Network(e.message ?: e.javaClass.simpleName)
    }

    /** [request] + 非 2xx 转 [ApiError.Http] + 解析顶层对象。 */
    private fun call(
        method: String,
        path: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): Map<String, JsonValue> {
        val resp = request(method, path, body, headers)
        // errorCode reads a code from the error body and gives null when the body has neither
        // expected shape.
        if (!resp.isSuccess) throw ApiError.Http(resp.status, errorCode(resp.body))
        return parseObj(resp)
    }

    /**
     * session_token is read from the top level and the rest from the nested subscription object.
     * Only expires_at may be missing.
     */
    private fun parseActivated(json: Map<String, JsonValue>): ActivateResponse {
        val sub = (json["subscription"] as? JsonValue.Obj)?.entries
            ?: throw ApiError.Malformed("缺 subscription")
        return ActivateResponse(
            sessionToken = json.str("session_token"),
            subscription = SubscriptionStatus(
                status = sub.str("status"),
                plan = sub.str("plan"),
                expiresAt = sub.strOrNull("expires_at"),
                trafficRemaining = sub.num("traffic_remaining").toLong(),
                maxOnlineDevices = sub.num("max_online_devices").toInt(),
            ),
        )
    }

    /**
     * Parse failures become Malformed with the parser's message. A valid top-level array or scalar
     * is also Malformed.
     */
    private fun parseObj(resp: HttpResponse): Map<String, JsonValue> {
        val v = try {
            MiniJson.parse(resp.body)
        } catch (e: JsonParseException) {
            throw ApiError.Malformed(e.message ?: "解析失败")
        }
        return (v as? JsonValue.Obj)?.entries
            ?: throw ApiError.Malformed("顶层不是对象")
    }

    companion object {
        /** 中性 UA 请求头。 */
        val NEUTRAL_HEADERS: Map<String, String> = mapOf("User-Agent" to "Strizhik")

        /**
         * Returns a complete JSON string literal, including the quotes, by serializing a Str, so
         * the escaping matches MiniJson's.
         */
        fun quote(s: String): String = MiniJson.serialize(JsonValue.Str(s))

        /** 从错误体 {"detail":{"error":"code"}} 或 {"detail":"code"} 提码。 */
        fun errorCode(body: String): String? {
            // Unparseable text or a non-object root gives null instead of throwing, so this can be
            // called while an HTTP error is being raised.
            val root = runCatching { MiniJson.parse(body) }.getOrNull() as? JsonValue.Obj ?: return null
            val detail = root.entries["detail"]
            // {"detail":{"error":"x"}} and {"detail":"x"} both give "x", while a detail array, a
            // number or a missing detail gives null.
            return when (detail) {
                is JsonValue.Obj -> (detail.entries["error"] as? JsonValue.Str)?.value
                is JsonValue.Str -> detail.value
                else -> null
            }
        }
    }
}
