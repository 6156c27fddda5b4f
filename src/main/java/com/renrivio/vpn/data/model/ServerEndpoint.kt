/*
 * Reduces a server config to a host and port. Panel JSON is scanned outbound by outbound, and the
 * first outbound whose settings give a valid first vnext or servers node wins. Links go through
 * VlessParser instead. Malformed panel JSON gives null rather than an exception.
 */
package com.renrivio.vpn.data.model

import com.renrivio.vpn.vpn.VlessParser
import org.json.JSONObject

data class ServerEndpoint(
    val host: String,
    val port: Int,
)

fun ServerConfig.endpoint(): ServerEndpoint? = when (val cfg = source) {
    is ServerConfig.Source.PanelConfig -> panelEndpoint(cfg.json)
    is ServerConfig.Source.Link -> linkEndpoint(cfg.uri)
}

// First outbound whose settings carry a usable vnext or servers entry.
private fun panelEndpoint(json: String): ServerEndpoint? = runCatching {
    val outbounds = JSONObject(json).optJSONArray("outbounds") ?: return@runCatching null
    for (i in 0 until outbounds.length()) {
        val settings = outbounds.optJSONObject(i)?.optJSONObject("settings") ?: continue
        // Within one outbound, vnext is tried before servers.
        endpointFromVnext(settings)?.let { return@runCatching it }
        endpointFromServers(settings)?.let { return@runCatching it }
    }
    null
}.getOrNull()

private fun endpointFromVnext(settings: JSONObject): ServerEndpoint? {
    val vnext = settings.optJSONArray("vnext") ?: return null
    // Only the first node counts, so a bad first node is not replaced by a later one.
    val node = vnext.optJSONObject(0) ?: return null
    return node.toEndpoint()
}

private fun endpointFromServers(settings: JSONObject): ServerEndpoint? {
    val servers = settings.optJSONArray("servers") ?: return null
    val node = servers.optJSONObject(0) ?: return null
    return node.toEndpoint()
}

private fun JSONObject.toEndpoint(): ServerEndpoint? {
    val host = optString("address").takeIf { it.isNotBlank() } ?: return null
    // A missing port reads as 0 and fails the range check, as a value like 70000 would.
    val port = optInt("port", 0).takeIf { it in 1..65535 } ?: return null
    return ServerEndpoint(host, port)
}

private fun linkEndpoint(uri: String): ServerEndpoint? =
    VlessParser.parse(uri)?.let { ServerEndpoint(it.host, it.port) }
