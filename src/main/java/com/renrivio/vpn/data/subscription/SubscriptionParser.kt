/*
 * Chooses a parser by the first character of the trimmed subscription body. A leading bracket is
 * read as a JSON array of configs, a leading brace as a single config, and anything else as share
 * links. JSON configs pass through toServer and endpointOf, which build a name and a
 * protocol/endpoint detail while keeping the whole config as the source. Each link keeps its raw
 * text as the source.
 */
package com.renrivio.vpn.data.subscription

import com.renrivio.vpn.data.model.ServerConfig
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts the body of a panel subscription into a list of [ServerConfig].
 * Accepted shapes:
 *
 *  - JSON array of full Xray configs.
 *  - A single full Xray config object (must contain `outbounds`).
 *  - A plain newline-separated list of share links (optionally
 *    Base64-encoded).
 *
 * Server ids are positional: `panel-<index>` for JSON configs and
 * `link-<index>` for links.
 */
object SubscriptionParser {

    fun parse(body: String): List<ServerConfig> {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return emptyList()

        // Only the first non-space character picks the branch, so malformed JSON yields an empty
        // list rather than falling back to link parsing.
        return when {
            trimmed.startsWith("[") -> parseJsonArray(trimmed)
            trimmed.startsWith("{") -> parseJsonObject(trimmed)
            else -> parseLinkList(trimmed)
        }
    }

    private fun parseJsonArray(text: String): List<ServerConfig> {
        // Unparseable JSON gives an empty list instead of an exception.
        val array = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        val result = ArrayList<ServerConfig>(array.length())
        for (index in 0 until array.length()) {
            val config = array.optJSONObject(index) ?: continue
            // The array position, not a count of kept items, feeds toServer, so ids and fallback
            // names follow positions: in [1, {...}] the only server gets panel-1.
            result += toServer(config, index)
        }
        return result
    }

    private fun parseJsonObject(text: String): List<ServerConfig> {
        val config = runCatching { JSONObject(text) }.getOrNull() ?: return emptyList()
        // A single full config object is also accepted.
        if (!config.has("outbounds")) return emptyList()
        // Index 0 gives id panel-0, the same id as the first array entry.
        return listOf(toServer(config, 0))
    }

    private fun toServer(config: JSONObject, index: Int): ServerConfig {
        // A missing or blank remarks field gives a numbered name from index + 1, so index 0 shows
        // as number 1.
        val remarks = config.optString("remarks")
            .ifBlank { "Сервер ${index + 1}" }
        val outbounds = config.optJSONArray("outbounds")
        val proxy = outbounds?.optJSONObject(0)
        // Only the first outbound is read, and its protocol falls back to xray, so detail always
        // holds at least the protocol.
        val protocol = proxy?.optString("protocol").orEmpty().ifBlank { "xray" }
        val endpoint = endpointOf(proxy)
        val detail = listOf(protocol, endpoint).filter { it.isNotBlank() }.joinToString(" · ")

        // The whole config is serialised back into the source, so fields not read here are kept.
        return ServerConfig(
            id = "panel-$index",
            name = remarks,
            detail = detail,
            source = ServerConfig.Source.PanelConfig(config.toString()),
        )
    }

    private fun endpointOf(outbound: JSONObject?): String {
        val settings = outbound?.optJSONObject("settings") ?: return ""
        val vnext = settings.optJSONArray("vnext")?.optJSONObject(0)
        // vnext is tried before servers, and only the first entry of either is used.
        val server = vnext ?: settings.optJSONArray("servers")?.optJSONObject(0)
        val address = server?.optString("address").orEmpty()
        val port = server?.optInt("port") ?: 0
        return when {
            address.isBlank() -> ""
            port > 0 -> "$address:$port"
            else -> address
        }
    }

    private fun parseLinkList(text: String): List<ServerConfig> {
        // When Base64Codec.decodeOrNull returns null, the text is used unchanged.
        val decoded = Base64Codec.decodeOrNull(text) ?: text
        val lines = decoded.lines().map { it.trim() }

        // Lines without a known scheme, matched case-insensitively, are dropped before numbering,
        // so ids count only accepted links: a blank line followed by a vless link gives link-0.
        return lines
            .filter { line -> LINK_SCHEMES.any { line.startsWith(it, ignoreCase = true) } }
            .mapIndexed { index, link ->
                val scheme = link.substringBefore("://").lowercase()
                // Everything after the first '#' is URL-decoded and used as the name, and an empty
                // fragment falls back to a numbered name.
                val remark = link.substringAfter('#', "")
                    .takeIf { it.isNotBlank() }
                    ?.let(::decodeUrl)
                    ?: "Сервер ${index + 1}"
                val authority = link.substringAfter("://")
                    .substringBefore('?')
                    .substringBefore('#')
                val host = authority.substringAfter('@', authority)
                ServerConfig(
                    id = "link-$index",
                    name = remark,
                    detail = listOf(scheme, host).filter { it.isNotBlank() }.joinToString(" · "),
                    source = ServerConfig.Source.Link(link),
                )
            }
    }

    /**
     * A malformed percent escape makes decode throw, so the raw text is returned instead.
     */
    private fun decodeUrl(value: String): String =
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)

    private val LINK_SCHEMES = listOf(
        "vless://", "vmess://", "trojan://", "ss://", "hysteria://", "hysteria2://", "hy2://", "tuic://",
    )
}
