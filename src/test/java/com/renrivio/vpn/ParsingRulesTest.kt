/*
 * Checks how each parser turns raw input into model values: subscription bodies, subscription
 * headers, happ routing links, stored rule JSON, traffic headers and geo data files. Each test
 * passes hand-built input straight to one parser object and compares the result field by field.
 * The inputs mix valid entries with blank, malformed, duplicate or unknown ones, so each test
 * shows which entries are dropped, which are defaulted and which are kept.
 */
package com.renrivio.vpn

import com.renrivio.vpn.data.geo.GeoCatalog
import com.renrivio.vpn.data.geo.GeoDatParser
import com.renrivio.vpn.data.model.RouteMatchType
import com.renrivio.vpn.data.model.RouteTarget
import com.renrivio.vpn.data.model.RoutingRule
import com.renrivio.vpn.data.model.ServerConfig
import com.renrivio.vpn.data.model.TrafficInfo
import com.renrivio.vpn.data.routing.HappRoutingParser
import com.renrivio.vpn.data.routing.RoutingRuleCodec
import com.renrivio.vpn.data.subscription.SubscriptionMetaParser
import com.renrivio.vpn.data.subscription.SubscriptionParser
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parsing rules that subscriptions and routing rest on. */
@RunWith(RobolectricTestRunner::class)
class ParsingRulesTest {
    /**
     * Encodes the UTF-8 bytes with standard padded Base64, so Cyrillic text survives the round
     * trip through a parser.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    @Test fun subscriptionLinksBase64AndPlain() {
        // The body has four lines: a vless link with a fragment, a blank line, a non-link line,
        // and a trojan link with an upper-case scheme and no fragment.
        val body = "vless://id@a.example:443?type=tcp#Frankfurt%201\n  \nnot-a-link\nTROJAN://pw@b.example:8443\n"
        for (payload in listOf(body, b64(body))) {
            val servers = SubscriptionParser.parse(payload)
            // Ids count accepted links only. The trojan link is the fourth line yet gets link-1,
            // so the blank and non-link lines leave no gap.
            assertEquals(listOf("link-0", "link-1"), servers.map { it.id })
            // The fragment is percent-decoded into the name, so %20 becomes a space.
            assertEquals("Frankfurt 1", servers[0].name)
            assertEquals("vless · a.example:443", servers[0].detail)
            // Without a fragment, the name falls back to a numbered label that counts from 1, here
            // 2 for the second server.
            assertEquals("Сервер 2", servers[1].name)
            assertTrue(servers[1].source is ServerConfig.Source.Link)
        }
    }

    @Test fun subscriptionJsonConfigs() {
        val cfg = """{"remarks":"NL","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"n.example","port":443}]}}]}"""
        val array = SubscriptionParser.parse("[$cfg, 5, {\"outbounds\":[]}]")
        // The bare number is skipped, yet ids keep the array position, so the third element
        // becomes panel-2 and takes the fallback name Сервер 3.
        assertEquals(listOf("panel-0", "panel-2"), array.map { it.id })
        // The detail is built from the protocol and the first vnext address and port.
        assertEquals("vless · n.example:443", array[0].detail)
        assertEquals("Сервер 3", array[1].name)
        assertEquals(1, SubscriptionParser.parse(cfg).size)
        // An object with no outbounds key yields nothing, unlike the empty outbounds array above,
        // which still produced a server.
        assertTrue(SubscriptionParser.parse("""{"remarks":"no outbounds"}""").isEmpty())
        // Malformed JSON gives an empty list rather than an exception.
        assertTrue(SubscriptionParser.parse("[broken").isEmpty())
    }

    @Test fun metaHeaders() {
        // The link uses the onadd form, and its two entries still come out as panelRules.
        val routing = "happ://routing/onadd/" + b64("""{"DirectSites":["geosite:ru"],"BlockIp":["10.0.0.0/8"]}""")
        val meta = SubscriptionMetaParser.parse(
            mapOf(
                "profile-title" to "base64:" + b64("Мой профиль"),
                "announce" to "plain text",
                "support-url" to " https://t.example/support ",
                "profile-update-interval" to "0",
                "routing" to routing,
            ),
            body = "",
            serversFound = true,
        )
        // The base64: prefix marks an encoded value, which is decoded back to Cyrillic.
        assertEquals("Мой профиль", meta.profileTitle)
        assertEquals("plain text", meta.announce)
        // Surrounding spaces are trimmed from the URL.
        assertEquals("https://t.example/support", meta.supportUrl)
        // An interval of 0 reads as no interval at all.
        assertNull(meta.updateIntervalHours)
        // remarks stays null when servers were found, even though the body is empty.
        assertNull(meta.remarks)
        assertEquals(2, meta.panelRules.size)
        // With no servers, a plain-text body becomes the remarks, while an HTML body is not used
        // (next line).
        assertEquals("Подписка истекла", SubscriptionMetaParser.parse(emptyMap(), "Подписка истекла", false).remarks)
        assertNull(SubscriptionMetaParser.parse(emptyMap(), "<html>error</html>", false).remarks)
    }

    @Test fun happRoutingHeader() {
        // The input includes a blank site, a repeated geoip entry and a geosite: prefix with
        // nothing after it.
        val json = """{"DirectSites":["geosite:category-ru","ya.ru"," "],"DirectIp":["geoip:ru","geoip:ru"],
            "ProxySites":["geosite:"],"BlockSites":["geosite:category-ads-all"]}"""
        val rules = HappRoutingParser.parse("happ://routing/add/" + b64(json))
        // Output order follows the groups DirectSites, DirectIp, ProxySites, BlockSites. The blank
        // site and the duplicate geoip:ru are gone, and prefixes become the match type. A bare
        // domain becomes DOMAIN, and the empty geosite: is kept with an empty value.
        assertEquals(
            listOf(
                Triple(RouteMatchType.GEOSITE, "category-ru", RouteTarget.DIRECT),
                Triple(RouteMatchType.DOMAIN, "ya.ru", RouteTarget.DIRECT),
                Triple(RouteMatchType.GEOIP, "ru", RouteTarget.DIRECT),
                Triple(RouteMatchType.GEOSITE, "", RouteTarget.PROXY),
                Triple(RouteMatchType.GEOSITE, "category-ads-all", RouteTarget.BLOCK),
            ),
            rules.map { Triple(it.type, it.value, it.target) },
        )
        // Parsing the same link twice gives the same ids, so ids are stable across parses.
        assertEquals(rules.map { it.id }, HappRoutingParser.parse("happ://routing/add/" + b64(json)).map { it.id })
        // Only the happ scheme is accepted, and a link with no payload gives no rules.
        assertTrue(HappRoutingParser.parse("https://routing/" + b64(json)).isEmpty())
        assertTrue(HappRoutingParser.parse("happ://routing/add/").isEmpty())
        val slashed = b64("""{"ProxySites":["почта.рф"]}""")
        // The sample must really contain a slash for the next check to mean anything: it shows the
        // payload is read whole and is not split at that slash.
        assertTrue(slashed.contains('/'))
        assertEquals(listOf("почта.рф"), HappRoutingParser.parse("happ://routing/add/$slashed").map { it.value })
    }

    @Test fun routingRuleCodecRoundTripAndTolerance() {
        val rules = listOf(
            RoutingRule("1", RouteMatchType.DOMAIN, "example.com", RouteTarget.DIRECT),
            RoutingRule("2", RouteMatchType.PRIVATE, "", RouteTarget.BLOCK),
        )
        // Encoding then decoding returns equal rules, including a PRIVATE rule with an empty
        // value.
        assertEquals(rules, RoutingRuleCodec.decode(RoutingRuleCodec.encode(rules)))
        // The five stored entries have, in turn, an unknown type, an unknown target, an empty id,
        // a blank GEOIP value, and a PRIVATE rule that carries a value.
        val raw = """[{"id":"a","type":"NOPE","value":"x","target":"PROXY"},
            {"id":"b","type":"IP","value":" 1.1.1.1 ","target":"???"},
            {"id":"","type":"IP","value":"2.2.2.2"},{"id":"c","type":"GEOIP","value":" "},
            {"id":"d","type":"PRIVATE","value":"ignored","target":"DIRECT"}]"""
        // An unknown type, an empty id or a blank value each drop the entry. An unknown target
        // falls back to PROXY, values are trimmed, and a PRIVATE rule's value is cleared.
        assertEquals(
            listOf(
                RoutingRule("b", RouteMatchType.IP, "1.1.1.1", RouteTarget.PROXY),
                RoutingRule("d", RouteMatchType.PRIVATE, "", RouteTarget.DIRECT),
            ),
            RoutingRuleCodec.decode(raw),
        )
        // Malformed JSON decodes to an empty list.
        assertTrue(RoutingRuleCodec.decode("{not json").isEmpty())
    }

    @Test fun trafficHeader() {
        // The header is ;-separated key=value pairs with optional spaces, and the junk segment
        // without = is ignored. The later Total=4096 wins over total=2048, so keys match
        // regardless of case.
        val t = TrafficInfo.fromHeader("upload=100; download=924;total=2048; expire=1; junk; Total=4096")
        // Used bytes are upload plus download, 100 + 924 = 1024.
        assertEquals(1024L, t.usedBytes)
        assertEquals(4096L, t.totalBytes)
        // expire is in seconds: 1 s is 1000 ms, so the subscription counts as expired from exactly
        // 1000 ms on.
        assertTrue(t.isExpired(nowMillis = 1000L))
        assertFalse(t.isExpired(nowMillis = 999L))
        val unlimited = TrafficInfo.fromHeader("upload=1")
        // No total means unlimited, and no expire means no expiry date.
        assertTrue(unlimited.isUnlimited)
        assertNull(unlimited.expiryDate())
        // 1536 / 1024 = 1.5 in kilobyte units, and the US locale fixes the decimal point. A
        // negative size prints as zero.
        assertEquals("1.5 КБ", TrafficInfo.formatBytes(1536, java.util.Locale.US))
        assertEquals("0 Б", TrafficInfo.formatBytes(-5))
    }

    @Test fun geoDatCodesAndResolve() {
        // Builds one length-delimited protobuf field: a tag byte (field number shifted left 3,
        // wire type 2), one length byte, then the payload, so payloads must stay below 128 bytes.
        fun ld(field: Int, payload: ByteArray) = byteArrayOf((field shl 3 or 2).toByte(), payload.size.toByte()) + payload
        // There are three outer entries, each holding its code in inner field 1. The first entry
        // also carries two extra bytes after the code, and RU appears twice.
        val file = ld(1, ld(1, "RU".toByteArray()) + byteArrayOf(0x10, 0x05)) + ld(1, ld(1, "CATEGORY-ADS".toByteArray())) +
            ld(1, ld(1, "RU".toByteArray()))
        // The repeated RU collapses into the set, and the extra bytes do not stop parsing. The
        // first entry is 8 bytes long, so the copyOf(6) below ends right after RU.
        assertEquals(setOf("RU", "CATEGORY-ADS"), GeoDatParser.codes(file))
        // a truncated file keeps what came before the break
        assertEquals(setOf("RU"), GeoDatParser.codes(file.copyOf(6)))

        // The rules cover a short site name, a code with an @ attribute, an unknown site code, an
        // unknown ip code and a plain domain.
        val rules = listOf(
            RoutingRule("1", RouteMatchType.GEOSITE, "ads", RouteTarget.BLOCK),
            RoutingRule("2", RouteMatchType.GEOSITE, "ru@cn", RouteTarget.DIRECT),
            RoutingRule("3", RouteMatchType.GEOSITE, "nothere", RouteTarget.DIRECT),
            RoutingRule("4", RouteMatchType.GEOIP, "zz", RouteTarget.DIRECT),
            RoutingRule("5", RouteMatchType.DOMAIN, "x.ru", RouteTarget.DIRECT),
        )
        val resolved = GeoCatalog.resolveAgainst(rules, setOf("RU", "CATEGORY-ADS"), setOf("RU"))
        // ads is rewritten to the known code category-ads, ru@cn is kept whole, and the domain
        // passes through untouched.
        assertEquals(listOf("category-ads", "ru@cn", "x.ru"), resolved.rules.map { it.value })
        // Rules that cannot be resolved are returned in dropped rather than lost silently.
        assertEquals(listOf("3", "4"), resolved.dropped.map { it.id })
        // With null site codes and an empty ip set, every rule comes back unchanged, zz included.
        assertEquals(rules, GeoCatalog.resolveAgainst(rules, null, emptySet()).rules)
        // Codes containing ru come back lower-cased, at most 6 of them, and the exact code ru
        // itself is left out.
        assertEquals(listOf("category-ru", "ru-gov", "geolocation-ru", "xruy"),
            GeoCatalog.matchCodes(setOf("RU", "RU-GOV", "GEOLOCATION-RU", "CATEGORY-RU", "XRUY"), "ru", 6))
    }
}
