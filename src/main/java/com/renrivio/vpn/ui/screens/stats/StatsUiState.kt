/*
 * Holds stats screen state; defaults give a loading TODAY view with no apps or error.
 */
package com.renrivio.vpn.ui.screens.stats

data class StatsUiState(
    val loading: Boolean = true,
    val permissionGranted: Boolean = false,
    val period: StatsPeriod = StatsPeriod.TODAY,
    val apps: List<AppUsage> = emptyList(),
    val totalBytes: Long = 0,
    val error: String? = null
)
