/*
 * Decodes the routing rules stored under routingRulesKey, which is separate from the panel rules
 * key, into a list on every upstream preferences snapshot.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences
import com.renrivio.vpn.data.model.RoutingRule
import com.renrivio.vpn.data.routing.RoutingRuleCodec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoutingRulesFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<List<RoutingRule>> {
    override suspend fun collect(collector: FlowCollector<List<RoutingRule>>) {
        upstream.collect { preferences ->
            collector.emit(RoutingRuleCodec.decode(preferences[repository.routingRulesKey]))
        }
    }
}
