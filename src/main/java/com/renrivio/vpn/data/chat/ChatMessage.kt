package com.renrivio.vpn.data.chat

/**
 * Single chat message.
 * @param author "admin" marks a message from the admin.
 */
data class ChatMessage(
    val id: Long,
    val author: String,
    val body: String,
    val createdAt: String,
) {
    /**
     * Exact, case-sensitive match; any other author counts as non-admin.
     */
    val fromAdmin: Boolean get() = author == "admin"
}
