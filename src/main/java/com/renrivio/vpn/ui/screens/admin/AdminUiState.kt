/*
 * Holds one immutable snapshot of the admin screen: the current invite and its QR bitmap, pending
 * invites, device hash and the chat-thread list.
 */
package com.renrivio.vpn.ui.screens.admin

import android.graphics.Bitmap
import com.renrivio.vpn.data.auth.Invite
import com.renrivio.vpn.data.chat.ChatThread

/**
 * Threads carry their own loading and error fields, separate from the screen-wide loading and
 * error.
 */
data class AdminUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val invite: Invite? = null,
    val qrBitmap: Bitmap? = null,
    val pending: List<Invite> = emptyList(),
    val deleting: Set<Long> = emptySet(),
    val deviceHash: String = "",
    val threads: List<ChatThread> = emptyList(),
    val threadsLoading: Boolean = false,
    val threadsError: String? = null,
)
