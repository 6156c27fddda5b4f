package com.renrivio.vpn.data.remote

/**
 * Ответ панели на загрузку профиля по коду.
 *
 * @param body            тело ответа.
 * @param userInfoHeader  заголовок subscription-userinfo (значение), если присутствует.
 * @param headers         все заголовки ответа (имена в нижнем регистре).
 */
data class SubscriptionPayload(
    val body: String,
    val userInfoHeader: String?,
    val headers: Map<String, String> = emptyMap(),
)
