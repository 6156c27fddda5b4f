package com.renrivio.vpn.data.auth

import android.content.Context
import android.provider.Settings
import com.renrivio.vpn.BuildConfig
import java.security.MessageDigest

/**
 * Admin screens are shown only on the device whose SHA-256(ANDROID_ID) was
 * put into local.properties → renrivio.admin.device at build time.
 */
object AdminAccess {

    /** Lowercase hex SHA-256 of the UTF-8 text. */
    fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun isAdminDevice(context: Context): Boolean {
        val expected = BuildConfig.ADMIN_DEVICE.trim()
        // If no device was configured at build time, no device is ever treated as admin.
        if (expected.isEmpty()) return false
        // A failed lookup falls back to an empty string instead of throwing.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        // Case is ignored, so the configured hash may be written in upper- or lowercase hex.
        return sha256(androidId).equals(expected, ignoreCase = true)
    }
}
