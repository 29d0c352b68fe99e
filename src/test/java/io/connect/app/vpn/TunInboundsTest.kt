/*
 * Tests TunInbounds' string-to-string config rewrites by parsing their output and comparing it
 * with expected JSON. normalizeForVpnService trims a config to one TUN inbound and drops listening
 * sections, withDns adds a DNS block derived from the route, and withProbeInbound appends a local
 * SOCKS inbound. The last test checks that every rewrite refuses input whose top level is not an
 * object.
 */
package io.connect.app.vpn

import io.connect.app.core.JsonValue
import io.connect.app.core.MiniJson
import io.connect.app.core.diag.ProbeEndpoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rewrites that make a fetched or pasted config ready for the VPN service. */
class TunInboundsTest {
    /**
     * Compares parsed values instead of text, so whitespace in the expected literals does not
     * matter.
     */
    private fun assertJson(expected: String, actual: String) = assertEquals(MiniJson.parse(expected), MiniJson.parse(actual))

    @Test
    fun normalizeKeepsTheFirstTunWithoutLegacyFieldsAndDropsListeningSections() {
        // Traced: the mixed inbound and the second TUN go, the first TUN loses sniff and
        // domain_strategy but keeps mtu, services and the clash and v2ray APIs are removed,
        // cache_file and outbounds stay as they were.
        val out = TunInbounds.normalizeForVpnService(
            """{"inbounds":[{"type":"mixed","tag":"m"},{"type":"tun","tag":"t1","mtu":9000,"sniff":true,"domain_strategy":"ipv4_only"},
            {"type":"tun","tag":"t2"}],"services":[{"type":"ssm-api"}],
            "experimental":{"clash_api":{},"v2ray_api":{},"cache_file":{"enabled":true}},"outbounds":[{"type":"direct","tag":"direct"}]}""",
        )
        assertJson(
            """{"inbounds":[{"type":"tun","tag":"t1","mtu":9000}],"experimental":{"cache_file":{"enabled":true}},
            "outbounds":[{"type":"direct","tag":"direct"}]}""",
            out,
        )
    }

    @Test
    fun normalizeGivesTheDefaultTunAndDropsAnExperimentalLeftEmpty() {
        // Removing clash_api leaves experimental empty, so it is dropped too, and with no inbounds
        // a default TUN is supplied, leaving inbounds as the only key.
        val out = MiniJson.parse(TunInbounds.normalizeForVpnService("""{"experimental":{"clash_api":{}}}""")) as JsonValue.Obj
        assertEquals(setOf("inbounds"), out.entries.keys)
        val tun = (out.entries["inbounds"] as JsonValue.Arr).items.single() as JsonValue.Obj
        assertEquals(JsonValue.Str("tun"), tun.entries["type"])
        assertEquals(JsonValue.Str("172.18.0.1/30"), (tun.entries["address"] as JsonValue.Arr).items.first())
    }

    @Test
    fun withDnsResolvesDirectDomainsLocallyThroughTheFinalOutboundAndHijacksAfterSniff() {
        // route.final names proxy, so the remote DNS server detours through it; only the .ru rule
        // routes to direct, so only it becomes a DNS rule on dns-local; the old default resolver
        // is replaced and the hijack rule goes right after the sniff rule.
        val out = TunInbounds.withDns(
            """{"outbounds":[{"type":"direct","tag":"direct"},{"type":"vless","tag":"proxy"}],
            "route":{"final":"proxy","default_domain_resolver":"old","rules":[{"action":"sniff"},
            {"domain_suffix":[".ru"],"outbound":"direct"},{"domain_suffix":[".cn"],"outbound":"proxy"}]}}""",
        )
        val hijack = """{"type":"logical","mode":"or","rules":[{"port":53},{"protocol":"dns"}],"action":"hijack-dns"}"""
        assertJson(
            """{"outbounds":[{"type":"direct","tag":"direct"},{"type":"vless","tag":"proxy"}],
            "route":{"final":"proxy","default_domain_resolver":"dns-local","rules":[{"action":"sniff"},$hijack,
            {"domain_suffix":[".ru"],"outbound":"direct"},{"domain_suffix":[".cn"],"outbound":"proxy"}]},
            "dns":{"servers":[{"type":"https","tag":"dns-remote","server":"1.1.1.1","detour":"proxy"},
            {"type":"udp","tag":"dns-local","server":"77.88.8.8"}],"final":"dns-remote","strategy":"ipv4_only",
            "rules":[{"domain_suffix":[".ru"],"server":"dns-local"}]}}""",
            out,
        )
    }

    @Test
    fun withDnsLeavesAnOwnDnsAloneAndSkipsADetourToAMissingOutbound() {
        val own = """{"dns":{"servers":[]},"route":{"final":"proxy"}}"""
        // A config that already has a dns section comes back as the very same string, untouched.
        assertSame(own, TunInbounds.withDns(own))
        // No outbounds exist, so the remote server gets no detour; no rule routes to direct, so
        // dns.rules is absent; with no sniff rule the hijack rule goes first.
        val out = MiniJson.parse(TunInbounds.withDns("""{"route":{"final":"proxy","rules":[{"outbound":"proxy"}]}}""")) as JsonValue.Obj
        val dns = out.entries["dns"] as JsonValue.Obj
        assertEquals(null, dns.entries["rules"])
        assertEquals(null, ((dns.entries["servers"] as JsonValue.Arr).items[0] as JsonValue.Obj).entries["detour"])
        val rules = ((out.entries["route"] as JsonValue.Obj).entries["rules"] as JsonValue.Arr).items
        assertEquals(listOf(JsonValue.Str("hijack-dns"), null), rules.map { (it as JsonValue.Obj).entries["action"] })
    }

    @Test
    fun probeInboundComesAfterTheTunThatNormalizingKept() {
        val normalized = TunInbounds.normalizeForVpnService("""{"inbounds":[{"type":"tun","tag":"t"}]}""")
        assertJson(
            """{"inbounds":[{"type":"tun","tag":"t"},{"type":"socks","tag":"probe-in","listen":"127.0.0.1","listen_port":40123,
            "users":[{"username":"u","password":"p"}]}]}""",
            TunInbounds.withProbeInbound(normalized, ProbeEndpoint(40123, "u", "p")),
        )
    }

    @Test
    fun aConfigThatIsNoObjectIsRefused() {
        val rewrites = listOf<(String) -> String>(
            TunInbounds::normalizeForVpnService,
            TunInbounds::withDns,
            { TunInbounds.withProbeInbound(it, ProbeEndpoint(1, "u", "p")) },
        )
        // A top-level array must fail with IllegalArgumentException for each of the three
        // rewrites.
        for (rewrite in rewrites) assertThrows(IllegalArgumentException::class.java) { rewrite("[1]") }
    }
}
