package com.renrivio.vpn.data.repository

import com.renrivio.vpn.data.local.DeviceIdentity
import com.renrivio.vpn.data.remote.ProvisionedUser
import com.renrivio.vpn.data.remote.ProvisioningException
import com.renrivio.vpn.data.remote.RemnawaveAdminClient
import com.renrivio.vpn.vpn.VpnLog
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Обеспечивает наличие VPN-профиля на устройстве.
 *
 * Если автоматическое создание доступно, устройство находит уже существующего
 * пользователя панели или заводит нового. Если недоступно, возвращается ошибка
 * с предложением использовать ключ активации.
 */
@Singleton
class ProvisioningRepository @Inject constructor(
    private val admin: RemnawaveAdminClient,
    private val identity: DeviceIdentity,
    private val settings: SettingsRepository,
) {

    /** Доступно ли автоматическое создание профиля в этой сборке. */
    fun canAutoCreate(): Boolean = admin.isConfigured

    /**
     * Находит существующего пользователя устройства или создаёт нового, затем
     * сохраняет его данные в настройках. Сначала выполняется поиск, поэтому
     * повторный вызов не создаёт дубликатов.
     */
    suspend fun ensureProfile(): Result<ProvisionedUser> {
        if (!admin.isConfigured) {
            return Result.failure(
                ProvisioningException("Автоматическое создание профиля недоступно. Используйте ключ активации."),
            )
        }
        return try {
            val username = identity.username()
            VpnLog.d(TAG, "Поиск профиля устройства")
            // Look up before creating, so a repeated call, or one after a persist failure, reuses
            // the panel user instead of making a duplicate.
            val user = admin.findUser(username) ?: run {
                VpnLog.d(TAG, "Профиль не найден, создаём новый")
                admin.createUser(username)
            }
            persist(user)
            VpnLog.d(TAG, "Профиль готов")
            Result.success(user)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: ProvisioningException) {
            VpnLog.e(TAG, "Не удалось подготовить профиль", e)
            Result.failure(e)
        } catch (e: Exception) {
            VpnLog.e(TAG, "Неожиданная ошибка провижининга", e)
            Result.failure(ProvisioningException("Не удалось создать профиль. Попробуйте ещё раз."))
        }
    }

    /**
     * Восстанавливает профиль: если в настройках нет кода активации, но в панели
     * уже есть пользователь для этого устройства — заново заполняет настройки.
     * Возвращает true, если профиль уже был или восстановлен.
     */
    suspend fun restoreIfPossible(): Boolean {
        // A stored, non-blank activation code counts as an existing profile; no network call is
        // made.
        if (!settings.activationCodeValue().isNullOrBlank()) return true
        if (!admin.isConfigured) return false
        return try {
            // No user on the panel means nothing to restore; settings are left untouched.
            val user = admin.findUser(identity.username()) ?: return false
            persist(user)
            VpnLog.d(TAG, "Профиль восстановлен после переустановки")
            true
        } catch (cancelled: CancellationException) {
            // Same as in ensureProfile: cancellation must propagate, not read as false.
            throw cancelled
        } catch (e: Exception) {
            VpnLog.e(TAG, "Не удалось восстановить профиль", e)
            false
        }
    }

    private suspend fun persist(user: ProvisionedUser) {
        settings.setProvisionedProfile(
            activationCode = user.shortUuid,
            username = user.username,
            subscriptionUrl = user.subscriptionUrl,
        )
    }

    private companion object {
        const val TAG = "Provisioning"
    }
}
