/*
 * Parses a semicolon-separated header of key=value pairs into upload, download and total byte
 * counts plus an expiry timestamp in seconds, then derives usage, limit and expiry state from
 * those fields. fromHeader builds an instance, the properties and methods only read it, and
 * formatBytes turns a byte count into a display string with binary units.
 */
package com.renrivio.vpn.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class TrafficInfo(
    val uploadBytes: Long = 0,
    val downloadBytes: Long = 0,
    val totalBytes: Long = 0,
    val expireAtSeconds: Long = 0,
) {
    val usedBytes: Long
        get() = uploadBytes + downloadBytes

    /**
     * A total of zero or less means no limit, and that includes a header that omits the total.
     */
    val isUnlimited: Boolean
        get() = totalBytes <= 0L

    val hasExpiry: Boolean
        get() = expireAtSeconds > 0L

    /**
     * The expiry is stored in seconds, so it is scaled to milliseconds before being compared with
     * nowMillis. Without an expiry the result is always false.
     */
    fun isExpired(nowMillis: Long = System.currentTimeMillis()): Boolean =
        hasExpiry && expireAtSeconds * 1000L <= nowMillis

    fun expiryDate(): String? {
        if (!hasExpiry) return null
        return SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(expireAtSeconds * 1000L))
    }

    companion object {
        fun fromHeader(value: String?): TrafficInfo {
            if (value.isNullOrBlank()) return TrafficInfo()
            // Parts without '=' or without a numeric value are dropped, and keys are lower-cased.
            // If a key repeats, toMap keeps its last value. For example, "Upload=10; total=x"
            // gives upload 10 and total 0.
            val entries = value.split(';').mapNotNull { part ->
                val key = part.substringBefore('=', "").trim().lowercase()
                val numeric = part.substringAfter('=', "").trim().toLongOrNull()
                if (key.isEmpty() || numeric == null) null else key to numeric
            }.toMap()

            return TrafficInfo(
                uploadBytes = entries["upload"] ?: 0L,
                downloadBytes = entries["download"] ?: 0L,
                totalBytes = entries["total"] ?: 0L,
                expireAtSeconds = entries["expire"] ?: 0L,
            )
        }

        fun formatBytes(bytes: Long, locale: Locale = Locale.getDefault()): String {
            if (bytes <= 0L) return "0 Б"
            val units = arrayOf("Б", "КБ", "МБ", "ГБ", "ТБ")
            var index = 0
            var value = bytes.toDouble()
            // The value is divided by 1024 until it falls below 1024 or reaches the last unit. For
            // example, 1536 stops at index 1 and prints "1.5 КБ", while 1000 stays at index 0 and
            // prints "1000 Б" with no decimals.
            while (value >= 1024.0 && index < units.lastIndex) {
                value /= 1024.0
                index++
            }
            return if (index == 0) "${value.toLong()} ${units[index]}"
            else String.format(locale, "%.1f %s", value, units[index])
        }
    }
}
