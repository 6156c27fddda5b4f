@file:JvmName("DeviceIdentityKt")

package com.renrivio.vpn.data.local

import java.security.MessageDigest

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
