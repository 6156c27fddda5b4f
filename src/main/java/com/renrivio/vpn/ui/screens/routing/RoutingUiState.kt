/*
 * Immutable routing screen state, with the selected apps kept as package names.
 */
package com.renrivio.vpn.ui.screens.routing

import com.renrivio.vpn.data.apps.InstalledApp
import com.renrivio.vpn.data.model.RouteMode

/**
 * Defaults mean still loading, no apps, none selected, an empty query and mode
 * ALL_EXCEPT_SELECTED.
 */
data class RoutingUiState(
    val loading: Boolean = true,
    val apps: List<InstalledApp> = emptyList(),
    val mode: RouteMode = RouteMode.ALL_EXCEPT_SELECTED,
    val selected: Set<String> = emptySet(),
    val query: String = "",
)
