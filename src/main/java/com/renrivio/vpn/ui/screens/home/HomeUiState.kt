/*
 * Immutable home-screen state covering servers, selection, traffic, subscription metadata,
 * loading, error, VPN state and latency probing, plus derived selection and busy checks.
 */
package com.renrivio.vpn.ui.screens.home

import com.renrivio.vpn.data.model.ServerConfig
import com.renrivio.vpn.data.model.TrafficInfo
import com.renrivio.vpn.data.subscription.SubscriptionMeta
import com.renrivio.vpn.vpn.VpnState

data class HomeUiState(
    val servers: List<ServerConfig> = emptyList(),
    val selectedId: String? = null,
    val traffic: TrafficInfo = TrafficInfo(),
    val meta: SubscriptionMeta = SubscriptionMeta(),
    val loading: Boolean = false,
    val error: String? = null,
    val vpn: VpnState = VpnState.Disconnected,
    val latencyMs: Int? = null,
    val latencyProbing: Boolean = false,
) {
    /**
     * Falls back to the first server when selectedId is null or matches no server, so it is null
     * only when the list is empty.
     */
    val selectedServer: ServerConfig?
        get() = servers.find { it.id == selectedId } ?: servers.firstOrNull()

    val isBusy: Boolean
        get() = vpn is VpnState.Connecting || vpn is VpnState.Connected
}
