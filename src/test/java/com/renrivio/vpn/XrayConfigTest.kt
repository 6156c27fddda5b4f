package com.renrivio.vpn

import com.renrivio.vpn.data.model.RouteMatchType
import com.renrivio.vpn.data.model.RouteTarget
import com.renrivio.vpn.data.model.RoutingRule
import com.renrivio.vpn.data.model.ServerConfig
import com.renrivio.vpn.vpn.VlessParser
import com.renrivio.vpn.vpn.XrayConfigBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Xray config that connecting hands to the core, and the VLESS links it is built from. */
@RunWith(RobolectricTestRunner::class)
class XrayConfigTest {
    /**
     * The padded domain should come out trimmed, PRIVATE ignores its value ("x" gives
     * geoip:private), and an already prefixed geosite is not prefixed again.
     */
    private val rules = listOf(
        RoutingRule("1", RouteMatchType.DOMAIN, " example.com ", RouteTarget.DIRECT),
        RoutingRule("2", RouteMatchType.GEOIP, "RU", RouteTarget.PROXY),
        RoutingRule("3", RouteMatchType.PRIVATE, "x", RouteTarget.BLOCK),
        RoutingRule("4", RouteMatchType.GEOSITE, "geosite:ads", RouteTarget.BLOCK),
    )

    @Test fun vlessLinkWithRealityAndRules() {
        val link = "vless://11111111-2222-3333-4444-555555555555@srv.example:8443?type=grpc&security=reality" +
            "&sni=cdn.example&fp=chrome&pbk=PUBKEY&sid=ab12&flow=xtls-rprx-vision&serviceName=svc#Node%20A"
        val root = JSONObject(XrayConfigBuilder.build(ServerConfig("link-0", "Node A", "", ServerConfig.Source.Link(link)), rules)!!)
        val tun = root.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("tun", tun.getString("protocol"))
        assertEquals(XrayConfigBuilder.TUN_NAME, tun.getJSONObject("settings").getString("name"))
        val proxy = root.getJSONArray("outbounds").getJSONObject(0)
        val vnext = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("srv.example", vnext.getString("address"))
        assertEquals(8443, vnext.getInt("port"))
        assertEquals("xtls-rprx-vision", vnext.getJSONArray("users").getJSONObject(0).getString("flow"))
        val stream = proxy.getJSONObject("streamSettings")
        assertEquals("svc", stream.getJSONObject("grpcSettings").getString("serviceName"))
        val reality = stream.getJSONObject("realitySettings")
        assertEquals(listOf("cdn.example", "chrome", "PUBKEY", "ab12"),
            listOf("serverName", "fingerprint", "publicKey", "shortId").map { reality.getString(it) })
        val out = root.getJSONArray("outbounds")
        // The proxy outbound comes first, followed by direct and block.
        assertEquals(listOf("proxy", "direct", "block"), (0 until out.length()).map { out.getJSONObject(it).getString("tag") })
        val r = root.getJSONObject("routing").getJSONArray("rules")
        // Each rule keeps its list order and yields one domain or ip entry.
        assertEquals(
            listOf("domain:example.com|direct", "geoip:RU|proxy", "geoip:private|block", "geosite:ads|block"),
            (0 until r.length()).map { i ->
                val o = r.getJSONObject(i)
                (o.optJSONArray("domain") ?: o.getJSONArray("ip")).getString(0) + "|" + o.getString("outboundTag")
            },
        )
    }

    @Test fun panelConfigKeepsItsOutboundsAndRulesAfterUserRules() {
        val panel = """{"remarks":"x","inbounds":[{"protocol":"socks"}],
            "outbounds":[{"protocol":"freedom"},{"protocol":"vmess","tag":"main"}],
            "routing":{"rules":[{"type":"field","ip":["1.1.1.1"],"outboundTag":"main"}]}}"""
        // take(2) keeps the DOMAIN→direct and GEOIP RU→proxy rules; proxy maps to the panel's
        // "main" tag, giving direct, main, and then the panel's own main rule.
        val root = JSONObject(XrayConfigBuilder.fromPanelConfig(panel, rules.take(2))!!)
        assertEquals(false, root.has("remarks"))
        // The panel's socks inbound is replaced by the single tun inbound.
        assertEquals(1, root.getJSONArray("inbounds").length())
        assertEquals("tun", root.getJSONArray("inbounds").getJSONObject(0).getString("protocol"))
        val out = root.getJSONArray("outbounds")
        // The panel's freedom outbound at index 0 carries the direct tag, main stays at 1, and
        // block is added at 2.
        assertEquals("direct", out.getJSONObject(0).getString("tag"))
        assertEquals("block", out.getJSONObject(2).getString("tag"))
        val r = root.getJSONObject("routing").getJSONArray("rules")
        assertEquals(listOf("direct", "main", "main"), (0 until r.length()).map { r.getJSONObject(it).getString("outboundTag") })
        // Input that isn't JSON gives null instead of throwing.
        assertNull(XrayConfigBuilder.fromPanelConfig("not json"))
    }

    @Test fun wsLinkUsesHostHeaderOrSni() {
        // Without a host parameter, the Host header falls back to the sni value, and the path
        // %2Fws decodes to /ws.
        val root = JSONObject(XrayConfigBuilder.fromLink("vless://u@h.example:443?type=ws&path=%2Fws&security=tls&sni=s.example")!!)
        val stream = root.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")
        assertEquals("/ws", stream.getJSONObject("wsSettings").getString("path"))
        assertEquals("s.example", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        assertEquals("s.example", stream.getJSONObject("tlsSettings").getString("serverName"))
    }

    @Test fun vlessParserRejectsWhatItCannotUse() {
        // With no query, network defaults to "tcp" and security to an empty string.
        val parsed = VlessParser.parse("vless://id@host.example:443")!!
        assertEquals("tcp", parsed.network)
        assertEquals("", parsed.security)
        // The bad links are a wrong scheme, an empty id, an empty host, port 0, and a port above
        // 65535.
        for (bad in listOf("vmess://id@host:443", "vless://@host:443", "vless://id@:443", "vless://id@host:0", "vless://id@host:70000")) {
            // Passing the link as the message makes a failure name it.
            assertNull(bad, VlessParser.parse(bad))
        }
        assertNull(XrayConfigBuilder.fromLink("trojan://x@y:1"))
    }
}
