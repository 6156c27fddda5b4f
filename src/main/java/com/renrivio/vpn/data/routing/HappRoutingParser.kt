package com.renrivio.vpn.data.routing

import com.renrivio.vpn.data.model.RouteMatchType
import com.renrivio.vpn.data.model.RouteTarget
import com.renrivio.vpn.data.model.RoutingRule
import com.renrivio.vpn.data.subscription.Base64Codec
import java.util.UUID
import org.json.JSONObject

/**
 * Parses the Happ "happ://routing/<mode>/<base64>" header into routing rules.
 * Everything after the mode segment decodes to utf-8 JSON with the keys:
 * DirectSites, DirectIp, ProxySites, ProxyIp, BlockSites, BlockIp.
 * Each entry may carry a prefix: geosite:xxx, geoip:xxx, or be plain.
 */
object HappRoutingParser {

    private const val PREFIX = "happ://routing/"

    fun parse(headerValue: String?): List<RoutingRule> {
        val value = headerValue?.trim().orEmpty()
        if (value.isEmpty() || !value.startsWith(PREFIX, ignoreCase = true)) return emptyList()

        // The payload is all that follows the mode segment (standard Base64 may itself hold '/');
        // a link that ends after the mode leaves it blank, which yields no rules.
        val payload = value.substring(PREFIX.length).substringAfter('/').ifBlank { return emptyList() }
        val json = Base64Codec.decodeOrNull(payload)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return emptyList()

        val rules = ArrayList<RoutingRule>()
        collect(rules, json, "DirectSites", RouteTarget.DIRECT, isSite = true)
        collect(rules, json, "DirectIp", RouteTarget.DIRECT, isSite = false)
        collect(rules, json, "ProxySites", RouteTarget.PROXY, isSite = true)
        collect(rules, json, "ProxyIp", RouteTarget.PROXY, isSite = false)
        collect(rules, json, "BlockSites", RouteTarget.BLOCK, isSite = true)
        collect(rules, json, "BlockIp", RouteTarget.BLOCK, isSite = false)
        // Ids depend only on target, type and payload, so the same entry repeated under one target
        // collapses to its first occurrence. For example, "geoip:x" listed in both DirectSites and
        // DirectIp becomes one rule.
        return rules.distinctBy { it.id }
    }

    private fun collect(
        output: MutableList<RoutingRule>,
        json: JSONObject,
        key: String,
        target: RouteTarget,
        isSite: Boolean,
    ) {
        val array = json.optJSONArray(key) ?: return
        for (i in 0 until array.length()) {
            // Entries are trimmed, and blank entries are skipped rather than becoming empty rules.
            val raw = array.optString(i).trim()
            if (raw.isEmpty()) continue
            output += toRule(raw, target, isSite)
        }
    }

    private fun toRule(value: String, target: RouteTarget, isSite: Boolean): RoutingRule {
        val type: RouteMatchType
        val payload: String
        when {
            value.startsWith("geosite:", ignoreCase = true) -> {
                type = RouteMatchType.GEOSITE
                // Only the prefix is matched without regard to case. The payload keeps its own
                // case and may be empty, as in "geosite:".
                payload = value.substringAfter(':')
            }
            value.startsWith("geoip:", ignoreCase = true) -> {
                type = RouteMatchType.GEOIP
                payload = value.substringAfter(':')
            }
            else -> {
                // Entries without a prefix take their type from the key they came from: site keys
                // give DOMAIN, IP keys give IP.
                type = if (isSite) RouteMatchType.DOMAIN else RouteMatchType.IP
                payload = value
            }
        }
        // Deterministic id derived from target, type and value.
        val id = UUID.nameUUIDFromBytes(
            "panel|$target|$type|$payload".toByteArray(Charsets.UTF_8),
        ).toString()
        return RoutingRule(id = id, type = type, value = payload, target = target)
    }
}
