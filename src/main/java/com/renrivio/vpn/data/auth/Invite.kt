package com.renrivio.vpn.data.auth

/**
 * A single-use invite: a panel user whose short UUID is the code handed out.
 *
 * @param id            the panel user's id.
 * @param code          the code to redeem (the user's short UUID).
 * @param panelUsername the panel user's username.
 */
data class Invite(
    val id: Long,
    val code: String,
    val panelUsername: String,
)
