/*
 * Loads a subscription for an activation code through RemnawaveClient and parses its body into
 * server configs and panel metadata, returned as a SubscriptionSnapshot inside a Result.
 * loadCurrent reads the stored code and panel URL from SettingsRepository and then calls load.
 * load also writes the parsed routing rules and support URL back to settings.
 */
package com.renrivio.vpn.data.repository

import com.renrivio.vpn.data.model.SubscriptionSnapshot
import com.renrivio.vpn.data.model.TrafficInfo
import com.renrivio.vpn.data.remote.RemnawaveClient
import com.renrivio.vpn.data.remote.SubscriptionException
import com.renrivio.vpn.data.remote.SubscriptionPayload
import com.renrivio.vpn.data.subscription.SubscriptionMetaParser
import com.renrivio.vpn.data.subscription.SubscriptionParser
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Загрузка и разбор подписки (см. [SubscriptionPayload]).
 *
 * Код активации и URL панели берутся из [SettingsRepository].
 */
@Singleton
class SubscriptionRepository @Inject constructor(
    private val client: RemnawaveClient,
    private val settings: SettingsRepository,
) {
    suspend fun loadCurrent(): Result<SubscriptionSnapshot> {
        // Only the first value the flow emits is used, so the code is read once rather than
        // observed.
        val code = settings.activationCode.first()
        if (code == null) {
            return Result.failure(SubscriptionException("Код активации не задан"))
        }
        // A null panel URL is passed to fetch unchanged.
        val base = settings.panelUrl.first()
        return load(code, base)
    }

    suspend fun load(code: String, panelUrl: String?): Result<SubscriptionSnapshot> {
        // map produces a nested Result, which getOrElse below flattens, so fetch failures and
        // failures built in the lambda both come back as one Result.failure.
        return client.fetch(panelUrl, code).map { payload ->
            // Разбор ссылок подписки.
            val configs = SubscriptionParser.parse(payload.body)
            // Метаданные панели: правила маршрутизации и ссылка поддержки.
            val meta = SubscriptionMetaParser.parse(payload.headers, payload.body, configs.isNotEmpty())
            // Empty configs alone are not fatal: with no configs but non-null remarks, the call
            // succeeds with an empty server list.
            if (configs.isEmpty() && meta.remarks == null) {
                // Нет ни одной конфигурации и нет описания от панели.
                return@map Result.failure(
                    SubscriptionException(
                        "Для этого кода нет доступных подключений. " +
                            "Проверьте срок действия и статус подписки.",
                    ),
                )
            }
            // Ошибки сохранения настроек не прерывают загрузку.
            runCatching { settings.setPanelRoutingRules(meta.panelRules) }
            // Both writes happen only after the emptiness check, so a rejected subscription leaves
            // the stored rules and support URL unchanged.
            runCatching { settings.setSupportUrl(meta.supportUrl) }
            Result.success(
                SubscriptionSnapshot(
                    servers = configs,
                    traffic = TrafficInfo.fromHeader(payload.userInfoHeader),
                    meta = meta,
                ),
            )
        }.getOrElse { error ->
            Result.failure(error)
        }
    }
}
