package com.renrivio.vpn.data.subscription

import com.renrivio.vpn.data.routing.HappRoutingParser

object SubscriptionMetaParser {

    private const val BASE64_PREFIX = "base64:"
    private const val RAW_BASE64_PREFIX = "rwencodebase64:"
    private const val MAX_REMARKS_LENGTH = 800

    /**
     * @param headers lower-cased header map.
     * @param body response body (used for inconclusive remarks).
     * @param serversFound whether the body yielded usable server links.
     */
    fun parse(
        headers: Map<String, String>,
        body: String,
        serversFound: Boolean,
    ): SubscriptionMeta {
        val profileTitle = decodeHeader(headers["profile-title"])
        val announce = decodeHeader(headers["announce"])
        val supportUrl = headers["support-url"]?.trim()?.takeIf { it.isNotEmpty() }
        // Zero, negative or non-numeric intervals become null.
        val updateInterval = headers["profile-update-interval"]?.trim()
            ?.toIntOrNull()?.takeIf { it > 0 }

        // Inconclusive content may carry a panel remark instead of servers.
        val remarks = if (serversFound) null else extractRemarks(body)

        // A missing or unparseable routing header gives an empty list.
        val panelRules = HappRoutingParser.parse(headers["routing"])

        return SubscriptionMeta(
            profileTitle = profileTitle,
            announce = announce,
            supportUrl = supportUrl,
            updateIntervalHours = updateInterval,
            remarks = remarks,
            panelRules = panelRules,
        )
    }

    /** Values may arrive as "base64:<data>" or "rwencodebase64:<data>". */
    private fun decodeHeader(value: String?): String? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val payload = when {
            raw.startsWith(BASE64_PREFIX, ignoreCase = true) ->
                raw.substring(BASE64_PREFIX.length)
            raw.startsWith(RAW_BASE64_PREFIX, ignoreCase = true) ->
                raw.substring(RAW_BASE64_PREFIX.length)
            else -> return raw
        }
        // If decoding fails or gives blank text, the raw value is returned with its prefix still
        // attached.
        return Base64Codec.decodeOrNull(payload)?.trim()?.ifEmpty { null } ?: raw
    }

    private fun extractRemarks(body: String): String? {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return null
        // Bodies that look like structured configs are not "remarks".
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) return null
        // Bodies starting with "<" or containing an html tag, such as error pages, are not treated
        // as remarks.
        if (trimmed.startsWith("<")) return null
        if (trimmed.contains("<html", ignoreCase = true)) return null
        // Remarks are capped at 800 characters.
        return trimmed.take(MAX_REMARKS_LENGTH)
    }
}
