package com.renrivio.vpn.data.chat

/** Summary of one chat thread with its latest message. */
data class ChatThread(
    val threadId: String,
    val name: String,
    val lastMessage: String,
    val lastAuthor: String,
    val lastAt: String,
    val total: Int,
)
