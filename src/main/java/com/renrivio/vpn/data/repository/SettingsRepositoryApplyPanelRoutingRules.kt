/*
 * Encodes the panel routing rules with RoutingRuleCodec into a single preference value; an empty
 * list removes the key instead, so no encoded empty list is stored.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.renrivio.vpn.data.model.RoutingRule
import com.renrivio.vpn.data.routing.RoutingRuleCodec

internal fun SettingsRepository.applyPanelRoutingRules(
    preferences: MutablePreferences,
    rules: List<RoutingRule>,
) {
    if (rules.isEmpty()) {
        preferences.remove(panelRoutingRulesKey)
    } else {
        preferences[panelRoutingRulesKey] = RoutingRuleCodec.encode(rules)
    }
}
