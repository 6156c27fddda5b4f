/*
 * Builds a split-tunnel configuration from two preference entries, the route mode and the selected
 * package set, and emits one config per upstream snapshot.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences
import com.renrivio.vpn.data.model.RouteMode
import com.renrivio.vpn.data.model.SplitTunnelConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SplitTunnelConfigFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<SplitTunnelConfig> {
    override suspend fun collect(collector: FlowCollector<SplitTunnelConfig>) {
        upstream.collect { preferences ->
            // Unknown stored values fall back to the default mode
            val mode = preferences[repository.routeModeKey]
                ?.let { raw -> runCatching { RouteMode.valueOf(raw) }.getOrNull() }
                ?: RouteMode.ALL_EXCEPT_SELECTED
            collector.emit(
                SplitTunnelConfig(
                    mode,
                    preferences[repository.routePackagesKey] ?: emptySet(),
                ),
            )
        }
    }
}
