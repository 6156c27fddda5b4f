/*
 * Encodes the routing rules with RoutingRuleCodec and stores them under routingRulesKey, a key
 * separate from the panel rules; an empty list removes the key.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.renrivio.vpn.data.model.RoutingRule
import com.renrivio.vpn.data.routing.RoutingRuleCodec

internal fun SettingsRepository.applyRoutingRules(
    preferences: MutablePreferences,
    rules: List<RoutingRule>,
) {
    if (rules.isEmpty()) {
        preferences.remove(routingRulesKey)
    } else {
        preferences[routingRulesKey] = RoutingRuleCodec.encode(rules)
    }
}
