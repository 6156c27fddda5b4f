package com.renrivio.vpn.data.geo

import android.content.Context
import com.renrivio.vpn.data.model.RouteMatchType
import com.renrivio.vpn.data.model.RoutingRule
import com.renrivio.vpn.vpn.VpnLog
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The set of geosite/geoip codes the geofiles on the device recognise, read
 * from geosite.dat / geoip.dat in the app's files directory.
 */
object GeoCatalog {

    /**
     * Null means not loaded yet, and an empty set is never stored, so null doubles as "retry the
     * geofile".
     */
    private val siteCodes = AtomicReference<Set<String>?>(null)
    private val ipCodes = AtomicReference<Set<String>?>(null)

    /** Parse the geofiles on the IO dispatcher and cache their codes. */
    suspend fun warm(context: Context) {
        withContext(Dispatchers.IO) { load(context) }
    }

    /**
     * Split routing rules into kept and dropped against the geofiles on the
     * device. Geo rules whose code the catalog doesn't hold are dropped, and a
     * geosite code that only exists as a `CATEGORY-`/`TLD-` code is rewritten
     * to it. A missing or empty catalog leaves its rules kept unchanged; other
     * matchers are always kept.
     */
    suspend fun resolve(context: Context, rules: List<RoutingRule>): ResolvedRouting = withContext(
        Dispatchers.IO,
    ) {
        // No geo rules: keep everything without loading the geofiles.
        if (rules.none { it.type == RouteMatchType.GEOSITE || it.type == RouteMatchType.GEOIP }) {
            return@withContext ResolvedRouting(rules, emptyList())
        }
        load(context)
        // The catalogs may still be null after load when a geofile is absent; resolveAgainst then
        // keeps those rules unverified.
        resolveAgainst(rules, siteCodes.get(), ipCodes.get())
    }

    /**
     * [resolve] against explicit catalogs, separated from the geofile IO.
     * `null` or empty catalog ⇒ its rules are kept unverified.
     */
    internal fun resolveAgainst(
        rules: List<RoutingRule>,
        sites: Set<String>?,
        ips: Set<String>?,
    ): ResolvedRouting {
        // Both lists keep the input order, so rules that are kept stay in their original priority.
        val kept = ArrayList<RoutingRule>(rules.size)
        val dropped = ArrayList<RoutingRule>()
        for (rule in rules) {
            when (rule.type) {
                RouteMatchType.GEOSITE -> when {
                    // No geosite catalog to check against: keep verbatim.
                    sites.isNullOrEmpty() -> kept += rule
                    // Codes are compared upper-cased with any "@ATTR" suffix removed, so
                    // "google@cn" is checked as "GOOGLE".
                    codeOf(rule.value) in sites -> kept += rule
                    // Not a code of its own, but a CATEGORY-/TLD- code exists:
                    // rewrite the rule to that code, keeping any "@ATTR" suffix.
                    aliasFor(codeOf(rule.value), sites)?.let { realCode ->
                        val code = realCode.lowercase()
                        kept += rule.copy(value = rule.value.replaceBefore('@', code, code))
                    } != null -> Unit
                    else -> dropped += rule
                }
                // No geoip catalog to check against: keep verbatim.
                RouteMatchType.GEOIP -> if (ips.isNullOrEmpty() || codeOf(rule.value) in ips) {
                    kept += rule
                } else {
                    dropped += rule
                }
                else -> kept += rule
            }
        }
        return ResolvedRouting(rules = kept, dropped = dropped)
    }

    /** The `CATEGORY-`/`TLD-` code in the catalog for `code`, or null if neither exists. */
    private fun aliasFor(code: String, sites: Set<String>): String? =
        when {
            "CATEGORY-$code" in sites -> "CATEGORY-$code"
            "TLD-$code" in sites -> "TLD-$code"
            else -> null
        }

    /**
     * Codes of the geofile for this matcher that fit the query, lowercased.
     * An empty query yields the popular codes the catalog holds. Empty when the
     * geofile isn't loaded or the matcher has none.
     */
    suspend fun suggest(
        context: Context,
        type: RouteMatchType,
        query: String,
        limit: Int = 6,
    ): List<String> = withContext(Dispatchers.IO) {
        val codes = when (type) {
            RouteMatchType.GEOSITE -> { load(context); siteCodes.get() }
            RouteMatchType.GEOIP -> { load(context); ipCodes.get() }
            else -> null
        } ?: return@withContext emptyList()
        // A blank query, or one that is only "@…", shows the popular list filtered to codes the
        // catalog really holds, e.g. GEOIP "kz" is left out if the geoip file has no KZ.
        if (codeOf(query).isEmpty()) popularFor(type).filter { codeOf(it) in codes }.take(limit)
        else matchCodes(codes, query, limit)
    }

    /**
     * Rank codes containing the query (the query itself excluded): its
     * `CATEGORY-`/`TLD-` code, then prefix, then suffix (`…-{query}`), then
     * plain containment; shorter and alphabetically first within a tier. Empty
     * whenever the query reduces to nothing or the catalog is empty.
     */
    internal fun matchCodes(source: Set<String>, query: String, limit: Int): List<String> {
        val q = codeOf(query)
        if (q.isEmpty() || source.isEmpty()) return emptyList()
        // Tier 0 puts the alias that resolve would rewrite to first. For query "ru", CATEGORY-RU
        // ranks 0, RU-GOV ranks 1, GEOLOCATION-RU ranks 2, and others containing RU rank 3.
        fun rank(c: String): Int = when {
            c == "CATEGORY-$q" ||
                c == "TLD-$q" -> 0
            c.startsWith(q) -> 1
            c.endsWith("-$q") -> 2
            else -> 3
        }
        return source.asSequence()
            .filter { q in it && it != q }
            .sortedWith(compareBy({ rank(it) }, { it.length }, { it }))
            .take(limit)
            .map { it.lowercase() }
            .toList()
    }

    /** The codes offered when there is nothing to filter on yet, as raw values. */
    private fun popularFor(type: RouteMatchType): List<String> = when (type) {
        // These are raw rule values: they can hold "!" and are compared through codeOf, so their
        // case does not matter.
        RouteMatchType.GEOSITE -> listOf(
            "category-ads-all",
            "geolocation-!cn",
            "google",
            "youtube",
            "telegram",
            "category-ru",
            "tld-ru",
        )
        RouteMatchType.GEOIP -> listOf("ru", "private", "cn", "us", "de", "nl", "kz")
        else -> emptyList()
    }

    /** "TAG@ATTR" ⇒ "TAG"; trimmed + upper-cased to match geosite/geoip codes. */
    fun codeOf(value: String): String = value.substringBefore('@').trim().uppercase()

    private fun load(context: Context) {
        // Each set is filled only once a parse yields codes, so a missing or broken geofile is
        // retried on the next call instead of being cached as empty. Two concurrent loads may both
        // parse the file; the later set wins, and both results come from the same file.
        if (siteCodes.get() == null) {
            readCodes(File(context.filesDir, GeoAssets.GEOSITE), "geosite")
                .takeIf { it.isNotEmpty() }
                ?.let(siteCodes::set)
        }
        if (ipCodes.get() == null) {
            readCodes(File(context.filesDir, GeoAssets.GEOIP), "geoip")
                .takeIf { it.isNotEmpty() }
                ?.let(ipCodes::set)
        }
    }

    /**
     * Stream-parse one file's codes. A missing, empty or unreadable file yields
     * an empty set, which [load] does not cache.
     */
    private fun readCodes(file: File, label: String): Set<String> {
        // An empty file is handled like a missing one, so a partly written download is not parsed.
        if (!file.exists() || file.length() == 0L) {
            VpnLog.e(TAG, "$label.dat is missing, geo validation disabled")
            return emptySet()
        }
        // Any parse exception becomes an empty set, so a corrupt geofile disables validation
        // rather than failing the caller.
        return runCatching { file.inputStream().buffered().use(GeoDatParser::codes) }
            .onSuccess { VpnLog.d(TAG, "$label codes: ${it.size}") }
            .onFailure { VpnLog.e(TAG, "cannot parse $label.dat", it) }
            .getOrDefault(emptySet())
    }

    private const val TAG = "Geo"
}
