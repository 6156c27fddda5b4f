/*
 * Produces an Xray core JSON config string from a server, either by patching a panel-supplied JSON
 * document or by assembling one from a share link that VlessParser parses. Both paths replace the
 * inbounds with a single tun inbound and then pass the tree to applyRouting. applyRouting sets the
 * domain matching options and, when user rules are given, makes sure direct and block outbounds
 * exist, resolves a proxy tag and puts the user rules ahead of any rules already present. A null
 * result means the JSON or the link could not be parsed.
 */
package com.renrivio.vpn.vpn

import com.renrivio.vpn.data.model.RouteMatchType
import com.renrivio.vpn.data.model.RouteTarget
import com.renrivio.vpn.data.model.RoutingRule
import com.renrivio.vpn.data.model.ServerConfig
import org.json.JSONArray
import org.json.JSONObject

object XrayConfigBuilder {

    const val TUN_NAME = "renrivio0"
    const val DEFAULT_MTU = 1500

    fun build(
        server: ServerConfig,
        rules: List<RoutingRule> = emptyList(),
        mtu: Int = DEFAULT_MTU
    ): String? =
        when (val src = server.source) {
            is ServerConfig.Source.PanelConfig -> fromPanelConfig(src.json, rules, mtu)
            is ServerConfig.Source.Link -> fromLink(src.uri, rules, mtu)
        }

    fun fromPanelConfig(
        json: String,
        rules: List<RoutingRule> = emptyList(),
        mtu: Int = DEFAULT_MTU
    ): String? {
        // Malformed JSON yields null instead of throwing; any inbounds the panel config already
        // had are overwritten on the next lines.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        root.remove("remarks")
        root.put("inbounds", tunInbounds(mtu))
        applyRouting(root, rules)
        return root.toString()
    }

    fun fromLink(
        link: String,
        rules: List<RoutingRule> = emptyList(),
        mtu: Int = DEFAULT_MTU
    ): String? {
        // The proxy outbound is placed before freedom, so firstProxyTag later resolves to its tag.
        val p = VlessParser.parse(link) ?: return null
        val root = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", tunInbounds(mtu))
            .put(
                "outbounds",
                JSONArray()
                    .put(vlessOutbound(p))
                    .put(freedomOutbound())
            )
        applyRouting(root, rules)
        return root.toString()
    }

    /**
     * With routeOnly, sniffed http, tls and quic names are used for routing decisions without
     * rewriting the connection's destination.
     */
    private fun tunInbounds(mtu: Int): JSONArray = JSONArray().put(
        JSONObject()
            .put("tag", "tun-in")
            .put("port", 0)
            .put("protocol", "tun")
            .put("settings", JSONObject().put("mtu", mtu).put("name", TUN_NAME))
            .put(
                "sniffing",
                JSONObject()
                    .put("enabled", true)
                    .put("destOverride", JSONArray().put("http").put("tls").put("quic"))
                    .put("routeOnly", true)
            )
    )

    private fun freedomOutbound(): JSONObject = JSONObject()
        .put("tag", "direct")
        .put("protocol", "freedom")

    private fun applyRouting(root: JSONObject, rules: List<RoutingRule>) {
        // An existing routing object is reused, but its domainMatcher and domainStrategy are
        // overwritten even when there are no rules.
        val routing = root.optJSONObject("routing") ?: JSONObject().also { root.put("routing", it) }
        routing.put("domainMatcher", "hybrid")
        routing.put("domainStrategy", "AsIs")

        // Without user rules, the outbounds and any existing rules are left as they were.
        if (rules.isEmpty()) return

        val outbounds = root.optJSONArray("outbounds") ?: JSONArray().also { root.put("outbounds", it) }
        // Rules targeting DIRECT or BLOCK need an outbound with a matching tag, so one is added
        // here if the config has none.
        val directTag = ensureOutbound(outbounds, "freedom", "direct")
        val blockTag = ensureOutbound(outbounds, "blackhole", "block")
        // Falls back to the literal tag that vlessOutbound uses when no other tagged outbound is
        // found.
        val proxyTag = firstProxyTag(outbounds) ?: "proxy"

        // User rules go first because Xray checks rules in order and applies the first match, so
        // they override the config's own rules; non-object entries in the old list are dropped.
        val existing = routing.optJSONArray("rules") ?: JSONArray()
        val merged = JSONArray()
        rules.forEach { rule ->
            buildRule(rule, proxyTag, directTag, blockTag)?.let(merged::put)
        }
        for (i in 0 until existing.length()) {
            existing.optJSONObject(i)?.let(merged::put)
        }
        routing.put("rules", merged)
    }

    private fun buildRule(
        rule: RoutingRule,
        proxyTag: String,
        directTag: String,
        blockTag: String
    ): JSONObject? {
        val outboundTag = when (rule.target) {
            RouteTarget.PROXY -> proxyTag
            RouteTarget.DIRECT -> directTag
            RouteTarget.BLOCK -> blockTag
        }
        val obj = JSONObject().put("type", "field")
        when (rule.type) {
            RouteMatchType.DOMAIN -> obj.put(
                "domain",
                JSONArray().put(domainMatcher(rule.value))
            )
            // IP values are only trimmed, so a CIDR or an already-prefixed geoip entry is passed
            // through as written.
            RouteMatchType.IP -> obj.put("ip", JSONArray().put(rule.value.trim()))
            RouteMatchType.GEOSITE -> obj.put(
                "domain",
                JSONArray().put(prefixed("geosite:", rule.value))
            )
            RouteMatchType.GEOIP -> obj.put(
                "ip",
                JSONArray().put(prefixed("geoip:", rule.value))
            )
            // The rule's value is ignored; every PRIVATE rule matches the private address ranges.
            RouteMatchType.PRIVATE -> obj.put(
                "ip",
                JSONArray().put("geoip:private")
            )
        }
        obj.put("outboundTag", outboundTag)
        return obj
    }

    /**
     * The prefix check ignores case and keeps the user's text. For example, " example.com "
     * becomes "domain:example.com", while "Full:a.b" is kept unchanged.
     */
    private fun domainMatcher(value: String): String {
        val trimmed = value.trim()
        val hasPrefix = listOf("domain:", "full:", "regexp:", "keyword:", "ext:", "geosite:")
            .any { trimmed.startsWith(it, ignoreCase = true) }
        return if (hasPrefix) trimmed else "domain:$trimmed"
    }

    /**
     * For example, prefixed("geoip:", " ru ") returns "geoip:ru", and "GEOIP:ru" is returned as
     * is.
     */
    private fun prefixed(prefix: String, value: String): String {
        val trimmed = value.trim()
        return if (trimmed.startsWith(prefix, ignoreCase = true)) trimmed else "$prefix$trimmed"
    }

    /**
     * Returns the tag of the first outbound with the given protocol. If that tag is blank, the
     * outbound is tagged with defaultTag in place; if no outbound matches, a new one is appended.
     */
    private fun ensureOutbound(outbounds: JSONArray, protocol: String, defaultTag: String): String {
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            if (ob.optString("protocol") == protocol) {
                val tag = ob.optString("tag")
                if (tag.isNotBlank()) return tag
                ob.put("tag", defaultTag)
                return defaultTag
            }
        }
        outbounds.put(JSONObject().put("tag", defaultTag).put("protocol", protocol))
        return defaultTag
    }

    /**
     * Only freedom and blackhole are skipped, so any other tagged outbound counts as the proxy,
     * whatever its protocol.
     */
    private fun firstProxyTag(outbounds: JSONArray): String? {
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            val protocol = ob.optString("protocol")
            if (protocol == "freedom" || protocol == "blackhole") continue
            val tag = ob.optString("tag")
            if (tag.isNotBlank()) return tag
        }
        return null
    }

    private fun vlessOutbound(p: VlessParser.Parsed): JSONObject {
        val user = JSONObject().put("id", p.uuid).put("encryption", "none")
        // The flow key is written only when the link supplied one.
        if (p.flow.isNotBlank()) user.put("flow", p.flow)
        val vnext = JSONObject()
            .put("address", p.host)
            .put("port", p.port)
            .put("users", JSONArray().put(user))
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(vnext)))
            .put("streamSettings", streamSettings(p))
    }

    private fun streamSettings(p: VlessParser.Parsed): JSONObject {
        val s = JSONObject().put("network", p.network)
        // Any other network gets no settings object beyond the network name. For ws and xhttp the
        // host falls back to the SNI, which may itself be blank.
        when (p.network) {
            "ws" -> s.put(
                "wsSettings",
                JSONObject()
                    .put("path", p.path)
                    .put("headers", JSONObject().put("Host", p.hostHeader.ifBlank { p.sni }))
            )
            "grpc" -> s.put("grpcSettings", JSONObject().put("serviceName", p.serviceName))
            "tcp" -> s.put(
                "tcpSettings",
                JSONObject().put("header", JSONObject().put("type", "none"))
            )
            "xhttp" -> s.put(
                "xhttpSettings",
                JSONObject()
                    .put("path", p.path)
                    .put("host", p.hostHeader.ifBlank { p.sni })
                    .put("mode", p.mode)
            )
        }
        // Any security value other than tls or reality leaves the stream without a security
        // setting; serverName falls back to the server address when no SNI is given.
        when (p.security) {
            "tls" -> s.put("security", "tls").put(
                "tlsSettings",
                JSONObject().put("serverName", p.sni.ifBlank { p.host }).put("fingerprint", p.fingerprint)
            )
            "reality" -> s.put("security", "reality").put(
                "realitySettings",
                JSONObject()
                    .put("serverName", p.sni.ifBlank { p.host })
                    .put("fingerprint", p.fingerprint)
                    .put("publicKey", p.publicKey)
                    .put("shortId", p.shortId)
            )
        }
        return s
    }
}
