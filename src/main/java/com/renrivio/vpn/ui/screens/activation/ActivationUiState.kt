package com.renrivio.vpn.ui.screens.activation

/** UI state of the activation screen. */
data class ActivationUiState(
    val code: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val activated: Boolean = false
)
