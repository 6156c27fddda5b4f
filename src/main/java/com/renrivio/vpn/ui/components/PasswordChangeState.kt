/*
 * Holds password-change form state: visibility, progress, error text and completion.
 */
package com.renrivio.vpn.ui.components

data class PasswordChangeState(
    val visible: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val done: Boolean = false,
)
