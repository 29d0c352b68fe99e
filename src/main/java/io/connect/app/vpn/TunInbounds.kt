/*
 * Rewrites a JSON config string: it parses the string with MiniJson, edits a copy of the top-level
 * map and serializes the result back. Each public function throws IllegalArgumentException when
 * the top level is not an object. normalizeForVpnService() reduces the inbounds to one TUN inbound
 * and drops the listening sections, withDns() adds a DNS block and a hijack rule only when no
 * "dns" key exists, and withProbeInbound() appends a local SOCKS inbound. Normalization keeps only
 * the TUN inbound, so a probe inbound must be appended after it, or it is removed.
 */
package io.connect.app.vpn

import io.connect.app.core.JsonParseException
import io.connect.app.core.JsonValue
import io.connect.app.core.MiniJson
import io.connect.app.core.diag.ProbeEndpoint

/**
 * Преобразование присланного конфига в форму, пригодную для Android VpnService:
 * один TUN-инбаунд, без `services` и без слушающих локальные порты секций `experimental`,
 * плюс DNS-слой и, при необходимости, тестовый SOCKS-инбаунд.
 */
object TunInbounds {

    /** TUN-инбаунд по умолчанию, если в конфиге его нет. */
    private fun defaultTun(): JsonValue.Obj = JsonValue.Obj(
        linkedMapOf(
            "type" to JsonValue.Str("tun"),
            "tag" to JsonValue.Str("tun-in"),
            "address" to JsonValue.Arr(
                listOf(JsonValue.Str("172.18.0.1/30"), JsonValue.Str("fdfe:dcba:9876::1/126")),
            ),
            "mtu" to JsonValue.Num("1500"),
            "auto_route" to JsonValue.Bool(true),
            "strict_route" to JsonValue.Bool(false),
            "stack" to JsonValue.Str("gvisor"),
        ),
    )

    /** Секции `experimental`, слушающие локальные порты; их убираем перед запуском. */
    private val LISTENING_EXPERIMENTAL = setOf("clash_api", "v2ray_api")

    /** Оставляет один TUN-инбаунд (из конфига или по умолчанию), убирает `services` и слушающие секции `experimental`. */
    @Throws(JsonParseException::class)
    fun normalizeForVpnService(configJson: String): String {
        val top = MiniJson.parse(configJson) as? JsonValue.Obj
            ?: throw IllegalArgumentException("config must be a JSON object")
        // A missing or non-array "inbounds" counts as empty, which leads to the default TUN below.
        val inbounds = (top.entries["inbounds"] as? JsonValue.Arr)?.items ?: emptyList()
        // Only the first object whose "type" is "tun" is kept. Every other inbound, including any
        // further TUN, is dropped by the replacement below.
        val tunFromConfig = inbounds
            .filterIsInstance<JsonValue.Obj>()
            .firstOrNull { (it.entries["type"] as? JsonValue.Str)?.value == "tun" }
        // The default TUN also passes through stripLegacy(); it has none of those fields, so it is
        // unchanged.
        val tun = stripLegacy(tunFromConfig ?: defaultTun())

        // Copying into a LinkedHashMap keeps the original key order, so only the edited keys
        // change in the output.
        val entries = LinkedHashMap<String, JsonValue>(top.entries)
        entries["inbounds"] = JsonValue.Arr(listOf(tun))
        entries.remove("services")
        (top.entries["experimental"] as? JsonValue.Obj)?.let { experimental ->
            val kept = LinkedHashMap<String, JsonValue>()
            // Keeps every experimental key except the listening ones. For example, {clash_api,
            // cache_file} becomes {cache_file}.
            for ((key, value) in experimental.entries) {
                if (key !in LISTENING_EXPERIMENTAL) kept[key] = value
            }
            // An experimental object left empty is removed entirely instead of being serialized as
            // {}. A non-object "experimental" is left as it is.
            if (kept.isEmpty()) entries.remove("experimental") else entries["experimental"] = JsonValue.Obj(kept)
        }
        return MiniJson.serialize(JsonValue.Obj(entries))
    }

    /**
     * Достраивает DNS-слой, если в конфиге его нет: удалённый DoH-сервер `dns-remote`
     * (через финальный аутбаунд маршрута, если он не `direct` и есть в `outbounds`),
     * локальный UDP-сервер `dns-local` для доменов, идущих мимо туннеля, перехват DNS
     * в маршруте и `route.default_domain_resolver`.
     */
    @Throws(JsonParseException::class)
    fun withDns(configJson: String): String {
        // The parse result is used only for inspection when "dns" exists; in that case the input
        // string itself is returned, not a re-serialized copy.
        val top = MiniJson.parse(configJson) as? JsonValue.Obj
            ?: throw IllegalArgumentException("config must be a JSON object")
        // Конфиг с собственным DNS не трогаем.
        if (top.entries.containsKey("dns")) return configJson

        // A missing route gives empty entries and no rules. A route object is still written below,
        // holding only the hijack rule and the resolver.
        val route = top.entries["route"] as? JsonValue.Obj
        val routeEntries = route?.entries ?: emptyMap()
        val rules = (routeEntries["rules"] as? JsonValue.Arr)?.items ?: emptyList()

        // Домены, которые маршрут отправляет в `direct`, резолвим локально.
        val bypassDomains = buildList {
            for (rule in rules) {
                if (rule !is JsonValue.Obj) continue
                if ((rule.entries["outbound"] as? JsonValue.Str)?.value != "direct") continue
                // Only "domain_suffix" arrays of rules sent to "direct" are collected. The items
                // are copied as they are, duplicates included.
                val suffixes = (rule.entries["domain_suffix"] as? JsonValue.Arr)?.items ?: emptyList()
                addAll(suffixes)
            }
        }

        // Collects the tags of object outbounds that have a string tag. The detour below is set
        // only if the route's "final" is one of them and is not "direct". For example, final
        // "proxy" with outbounds [direct, proxy] gives detour "proxy".
        val outboundTags = ((top.entries["outbounds"] as? JsonValue.Arr)?.items ?: emptyList())
            .mapNotNull { (it as? JsonValue.Obj)?.entries?.get("tag")?.let { t -> (t as? JsonValue.Str)?.value } }
        // Детур для dns-remote: финальный аутбаунд маршрута, если он не `direct` и существует.
        val dnsDetour = (routeEntries["final"] as? JsonValue.Str)?.value
            ?.takeUnless { it == "direct" }
            ?.takeIf { it in outboundTags }

        // The remote server is the DNS final and the local server gets only the bypass domains.
        // Resolution is restricted to IPv4 in both cases.
        val dnsEntries = linkedMapOf<String, JsonValue>(
            "servers" to JsonValue.Arr(
                listOf(
                    JsonValue.Obj(
                        linkedMapOf(
                            "type" to JsonValue.Str("https"),
                            "tag" to JsonValue.Str(DNS_REMOTE),
                            "server" to JsonValue.Str(DNS_REMOTE_ADDRESS),
                        ).apply {
                            // Without a detour, the remote server's queries go through the
                            // engine's default path.
                            if (dnsDetour != null) put("detour", JsonValue.Str(dnsDetour))
                        },
                    ),
                    JsonValue.Obj(
                        linkedMapOf(
                            "type" to JsonValue.Str("udp"),
                            "tag" to JsonValue.Str(DNS_LOCAL),
                            "server" to JsonValue.Str(DNS_LOCAL_ADDRESS),
                        ),
                    ),
                ),
            ),
            "final" to JsonValue.Str(DNS_REMOTE),
            "strategy" to JsonValue.Str("ipv4_only"),
        )
        // With no direct domain suffixes, no DNS rules are written, and every query goes to
        // dns-remote.
        if (bypassDomains.isNotEmpty()) {
            dnsEntries["rules"] = JsonValue.Arr(
                listOf(
                    JsonValue.Obj(
                        linkedMapOf(
                            "domain_suffix" to JsonValue.Arr(bypassDomains),
                            "server" to JsonValue.Str(DNS_LOCAL),
                        ),
                    ),
                ),
            )
        }

        // Перехват DNS-запросов (порт 53 или протокол dns).
        val hijackDns = JsonValue.Obj(
            linkedMapOf(
                "type" to JsonValue.Str("logical"),
                "mode" to JsonValue.Str("or"),
                "rules" to JsonValue.Arr(
                    listOf(
                        JsonValue.Obj(linkedMapOf("port" to JsonValue.Num("53"))),
                        JsonValue.Obj(linkedMapOf("protocol" to JsonValue.Str("dns"))),
                    ),
                ),
                "action" to JsonValue.Str("hijack-dns"),
            ),
        )

        // Правило перехвата встаёт сразу после первого sniff-правила, а без него — в начало.
        val sniffIndex = rules.indexOfFirst {
            (it as? JsonValue.Obj)?.entries?.get("action") == JsonValue.Str("sniff")
        }
        // indexOfFirst returns -1 when no sniff rule exists, so the index becomes 0 and the hijack
        // rule goes first. For example, rules [sniff, X] give sniffIndex 0, and the hijack rule is
        // inserted at 1, between them.
        val newRules = rules.toMutableList()
        newRules.add(sniffIndex + 1, hijackDns)

        val newRoute = LinkedHashMap<String, JsonValue>(routeEntries)
        newRoute["rules"] = JsonValue.Arr(newRules)
        // Domains in outbound addresses are always resolved by dns-local, and any existing
        // default_domain_resolver is overwritten.
        newRoute["default_domain_resolver"] = JsonValue.Str(DNS_LOCAL)

        // Any other top-level keys are carried over unchanged. Only "dns" and "route" are set.
        val entries = LinkedHashMap<String, JsonValue>(top.entries)
        entries["dns"] = JsonValue.Obj(dnsEntries)
        entries["route"] = JsonValue.Obj(newRoute)
        return MiniJson.serialize(JsonValue.Obj(entries))
    }

    /**
     * Tags tying the DNS servers to the DNS rule, the DNS final and the route's
     * default_domain_resolver; changing one means changing all of them.
     */
    private const val DNS_REMOTE = "dns-remote"
    private const val DNS_LOCAL = "dns-local"
    private const val DNS_REMOTE_ADDRESS = "1.1.1.1"
    private const val DNS_LOCAL_ADDRESS = "77.88.8.8"

    /**
     * Добавляет к инбаундам конфига тестовый SOCKS-инбаунд на 127.0.0.1 с портом и
     * учётными данными из [endpoint].
     */
    @Throws(JsonParseException::class)
    fun withProbeInbound(configJson: String, endpoint: ProbeEndpoint): String {
        val probe = JsonValue.Obj(
            linkedMapOf(
                "type" to JsonValue.Str("socks"),
                "tag" to JsonValue.Str(PROBE_INBOUND_TAG),
                "listen" to JsonValue.Str("127.0.0.1"),
                "listen_port" to JsonValue.Num(endpoint.port.toString()),
                "users" to JsonValue.Arr(
                    listOf(
                        JsonValue.Obj(
                            linkedMapOf(
                                "username" to JsonValue.Str(endpoint.username),
                                "password" to JsonValue.Str(endpoint.password),
                            ),
                        ),
                    ),
                ),
            ),
        )
        val top = MiniJson.parse(configJson) as? JsonValue.Obj
            ?: throw IllegalArgumentException("config must be a JSON object")
        // Existing inbounds are kept in order and the probe is appended last. A missing "inbounds"
        // gives a list holding only the probe.
        val inbounds = (top.entries["inbounds"] as? JsonValue.Arr)?.items ?: emptyList()
        val entries = LinkedHashMap<String, JsonValue>(top.entries)
        entries["inbounds"] = JsonValue.Arr(inbounds + probe)
        return MiniJson.serialize(JsonValue.Obj(entries))
    }

    /** Тег тестового SOCKS-инбаунда. */
    const val PROBE_INBOUND_TAG = "probe-in"

    /** Убирает устаревшие поля из TUN-инбаунда. */
    private fun stripLegacy(tun: JsonValue.Obj): JsonValue.Obj {
        // Works on a copy, so the input object is left unchanged. Fields that are absent are
        // simply skipped by remove().
        val entries = LinkedHashMap<String, JsonValue>(tun.entries)
        for (deprecated in LEGACY_INBOUND_FIELDS) entries.remove(deprecated)
        return JsonValue.Obj(entries)
    }

    /** Устаревшие поля инбаундов. */
    private val LEGACY_INBOUND_FIELDS = setOf("sniff", "sniff_override_destination", "sniff_timeout", "domain_strategy")
}
