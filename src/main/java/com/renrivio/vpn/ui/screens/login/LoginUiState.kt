package com.renrivio.vpn.ui.screens.login

/**
 * The form starts blank with no error; signedIn turns true once the panel accepts the credentials.
 */
data class LoginUiState(
    val login: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val signedIn: Boolean = false,
)
