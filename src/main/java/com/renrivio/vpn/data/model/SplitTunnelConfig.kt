/*
 * Defaults to ALL_EXCEPT_SELECTED with no packages selected.
 */
package com.renrivio.vpn.data.model

data class SplitTunnelConfig(
    val mode: RouteMode = RouteMode.ALL_EXCEPT_SELECTED,
    val packages: Set<String> = emptySet(),
)
