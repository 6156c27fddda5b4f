/*
 * Parses a vless share link into a flat Parsed record, or null when the link cannot be used. parse
 * strips the name fragment and splits the authority into uuid, host and port. It then reads the
 * query into a map and fills each field from it, with empty strings for absent keys and tcp as the
 * default network.
 */
package com.renrivio.vpn.vpn

import java.net.URLDecoder

/**
 * Reads a share link of the form
 * `vless://uuid@host:port?type=…&security=…&sni=…&fp=…&pbk=…&sid=…&flow=…&path=…&host=…&serviceName=…&mode=…#name`.
 */
object VlessParser {

    private const val SCHEME = "vless://"

    /** Every String is non-null and empty when the link does not carry it. */
    data class Parsed(
        val uuid: String,
        val flow: String,
        val host: String,
        val port: Int,
        val network: String,
        val path: String,
        val hostHeader: String,
        val sni: String,
        val serviceName: String,
        val mode: String,
        val security: String,
        val fingerprint: String,
        val publicKey: String,
        val shortId: String,
    )

    /** Null for another scheme, a missing uuid or host, or a port outside 1..65535. */
    fun parse(uri: String): Parsed? {
        val link = uri.trim()
        if (!link.startsWith(SCHEME, ignoreCase = true)) return null
        /**
         * The fragment is dropped first, so a '?' or '@' inside the name cannot affect the splits
         * below.
         */
        val rest = link.substring(SCHEME.length).substringBefore('#')
        val authority = rest.substringBefore('?').substringBefore('/')
        val query = rest.substringAfter('?', "")

        /**
         * The last '@' separates the user part from the host, so in 'a@b@h:443' the uuid is 'a@b'.
         */
        val at = authority.lastIndexOf('@')
        if (at < 0) return null
        val uuid = decode(authority.substring(0, at)).trim()
        val hostPort = authority.substring(at + 1)
        val host: String
        val portText: String
        if (hostPort.startsWith("[")) {
            // IPv6 literal: [addr]:port
            val end = hostPort.indexOf(']')
            if (end < 0) return null
            host = hostPort.substring(1, end)
            // '[::1]:443' gives host '::1' and port text '443'. '[::1]' without a port gives empty
            // text, which fails the port check below.
            portText = hostPort.substring(end + 1).let { if (it.startsWith(":")) it.substring(1) else "" }
        } else {
            // Without a colon the port text is empty and parse returns null, so a port is always
            // required.
            host = hostPort.substringBeforeLast(':', hostPort)
            portText = hostPort.substringAfterLast(':', "")
        }
        val port = portText.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        if (uuid.isEmpty() || host.isBlank()) return null

        val params = LinkedHashMap<String, String>()
        /**
         * A pair without '=' maps its key to an empty string.
         */
        query.split('&').filter { it.isNotEmpty() }.forEach { pair ->
            // The first occurrence of a key wins.
            params.putIfAbsent(decode(pair.substringBefore('=')), decode(pair.substringAfter('=', "")))
        }
        fun param(name: String): String = params[name].orEmpty()

        return Parsed(
            uuid = uuid,
            flow = param("flow"),
            host = host,
            port = port,
            network = param("type").ifBlank { "tcp" },
            path = param("path"),
            hostHeader = param("host"),
            sni = param("sni"),
            serviceName = param("serviceName"),
            mode = param("mode"),
            security = param("security"),
            fingerprint = param("fp"),
            publicKey = param("pbk"),
            shortId = param("sid"),
        )
    }

    /** A malformed escape leaves the text as it is. */
    private fun decode(text: String): String =
        runCatching { URLDecoder.decode(text, "UTF-8") }.getOrDefault(text)
}
