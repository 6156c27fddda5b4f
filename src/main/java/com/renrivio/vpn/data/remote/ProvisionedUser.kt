package com.renrivio.vpn.data.remote

/** Результат создания пользователя в панели. */
data class ProvisionedUser(
    val username: String,
    val shortUuid: String,
    val subscriptionUrl: String?,
)
