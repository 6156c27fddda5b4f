/*
 * Decodes the panel routing rules stored under the repository's key into a list, once for every
 * preferences snapshot the upstream flow emits.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences
import com.renrivio.vpn.data.model.RoutingRule
import com.renrivio.vpn.data.routing.RoutingRuleCodec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PanelRoutingRulesFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<List<RoutingRule>> {
    override suspend fun collect(collector: FlowCollector<List<RoutingRule>>) {
        upstream.collect { preferences ->
            collector.emit(RoutingRuleCodec.decode(preferences[repository.panelRoutingRulesKey]))
        }
    }
}
