/*
 * Immutable welcome screen state; it starts with restoring in progress.
 */
package com.renrivio.vpn.ui.screens.welcome

data class WelcomeUiState(
    val restoring: Boolean = true,
    val working: Boolean = false,
    val ready: Boolean = false,
    val canAutoCreate: Boolean = true,
    val error: String? = null,
)
