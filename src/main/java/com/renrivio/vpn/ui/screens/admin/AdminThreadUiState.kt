/*
 * Immutable state for one admin chat thread screen. It starts in loading mode, with no messages,
 * no send in progress and no error.
 */
package com.renrivio.vpn.ui.screens.admin

import com.renrivio.vpn.data.chat.ChatMessage

data class AdminThreadUiState(
    val name: String = "",
    val messages: List<ChatMessage> = emptyList(),
    val loading: Boolean = true,
    val sending: Boolean = false,
    val error: String? = null,
)
