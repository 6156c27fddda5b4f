/*
 * Turns a routing rule list into a JSON array string of objects with id, type, value and target
 * fields, and reads such a string back into rules. encode writes enum names and decode matches
 * them by exact name, so renaming a RouteMatchType or RouteTarget constant drops or retargets
 * stored rules. decode skips bad entries one by one instead of failing.
 */
package com.renrivio.vpn.data.routing

import com.renrivio.vpn.data.model.RouteMatchType
import com.renrivio.vpn.data.model.RouteTarget
import com.renrivio.vpn.data.model.RoutingRule
import org.json.JSONArray
import org.json.JSONObject

/** Compact JSON codec that packs a routing rule list into a single string. */
object RoutingRuleCodec {

    fun encode(rules: List<RoutingRule>): String {
        val array = JSONArray()
        rules.forEach { rule ->
            array.put(
                JSONObject()
                    .put("id", rule.id)
                    .put("type", rule.type.name)
                    .put("value", rule.value)
                    .put("target", rule.target.name),
            )
        }
        return array.toString()
    }

    fun decode(raw: String?): List<RoutingRule> {
        if (raw.isNullOrBlank()) return emptyList()
        // Any JSON error, such as raw not being an array, makes the whole result empty rather than
        // partial.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    // Entries whose type names no RouteMatchType are skipped.
                    val type = RouteMatchType.entries.firstOrNull { it.name == obj.optString("type") }
                        ?: continue
                    // An unknown or missing target falls back to PROXY instead of dropping the
                    // rule.
                    val target = RouteTarget.entries.firstOrNull { it.name == obj.optString("target") }
                        ?: RouteTarget.PROXY
                    // optString gives "" for a missing id, which ifBlank turns into null, so rules
                    // without an id are skipped.
                    val id = obj.optString("id").ifBlank { null } ?: continue
                    val value = obj.optString("value").trim()
                    // PRIVATE rules need no value and are always stored with an empty one; every
                    // other type needs a non-blank value.
                    if (value.isEmpty() && type != RouteMatchType.PRIVATE) continue
                    add(
                        RoutingRule(
                            id = id,
                            type = type,
                            value = if (type == RouteMatchType.PRIVATE) "" else value,
                            target = target,
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }
}
