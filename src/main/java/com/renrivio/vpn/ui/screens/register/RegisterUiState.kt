/*
 * Immutable registration form state: invite code, entered fields, busy flag, one error message,
 * success flag.
 */
package com.renrivio.vpn.ui.screens.register

data class RegisterUiState(
    val code: String = "",
    val login: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val registered: Boolean = false,
)
