package com.renrivio.vpn.data.local

import android.content.Context
import android.provider.Settings
import com.renrivio.vpn.data.repository.SettingsRepository
import com.renrivio.vpn.vpn.VpnLog
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Стабильный по устройству логин.
 *
 * Берём на устройстве стабильный идентификатор (Android ID) и детерминированно
 * конвертируем его в короткий непрозрачный логин. Если Android ID недоступен,
 * используется локально сгенерированный и сохранённый идентификатор.
 */
@Singleton
class DeviceIdentity @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settings: SettingsRepository
) {
    /**
     * Логин из ANDROID_ID; при его отсутствии — из сохранённого в настройках
     * случайного UUID (создаётся при первом обращении) с отдельной солью.
     */
    suspend fun username(): String {
        // Android ID wins whenever it is usable, so the stored fallback is only created on devices
        // without it.
        androidId()?.let { return deriveUsername(it) }
        // The UUID is stored once, so the derived login stays the same across launches for as long
        // as the settings persist.
        val fallbackId = settings.fallbackDeviceId()
            ?: settings.setFallbackDeviceId(UUID.randomUUID().toString())
        VpnLog.d("Identity", "ANDROID_ID недоступен, используется локальный идентификатор")
        // A different salt keeps fallback logins in a separate space from Android-ID-based ones.
        return deriveUsername(fallbackId, "renrivio-fallback-v1")
    }

    private fun androidId(): String? {
        // Any exception from the provider is handled like a missing ID, so the fallback path is
        // used.
        val v = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // Пустые, "null" и известный общий для многих устройств ANDROID_ID не годятся.
        return v?.takeIf { it.isNotBlank() && it != "null" && it != BROKEN_ANDROID_ID }
    }
}

/** ANDROID_ID, одинаковый на множестве устройств. */
internal const val BROKEN_ANDROID_ID = "9774d56d682e549c"

private val HEX = "0123456789abcdef".toCharArray()

/** SHA-256("id:salt") в hex → первые 16 символов с префиксом "pr_". */
internal fun deriveUsername(androidId: String, salt: String = "renrivio-v1"): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("$androidId:$salt".toByteArray())
    val hex = StringBuilder(digest.size * 2)
    for (b in digest) {
        val v = b.toInt() and 0xFF
        // Each byte becomes two lowercase hex digits, high nibble first, e.g. 0x3f -> "3f".
        hex.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
    }
    // 16 hex chars are 64 bits of the digest, giving e.g. "pr_" + 16 chars = 19 characters.
    return "pr_" + hex.toString().take(16)
}
