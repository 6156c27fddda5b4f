/*
 * Holds chat screen state; loading starts true until the first message fetch finishes.
 */
package com.renrivio.vpn.ui.screens.chat

import com.renrivio.vpn.data.chat.ChatMessage

data class ChatUiState(
    val loading: Boolean = true,
    val messages: List<ChatMessage> = emptyList(),
    val name: String? = null,
    val sending: Boolean = false,
    val error: String? = null,
)
