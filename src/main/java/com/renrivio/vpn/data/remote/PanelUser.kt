package com.renrivio.vpn.data.remote

/** Данные пользователя из Remnawave панели. */
data class PanelUser(
    val id: Long,
    val username: String,
    val shortUuid: String,
    val description: String?,
    val status: String?,
    val subscriptionUrl: String?,
)
