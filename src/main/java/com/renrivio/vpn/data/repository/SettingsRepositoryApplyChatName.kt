/*
 * Trims, caps and stores a chat name, removing its key when the result is blank.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsRepository.applyChatName(
    preferences: MutablePreferences,
    value: String,
) {
    // Stored chat names are capped at 64 characters.
    val clean = value.trim().take(64)
    if (clean.isBlank()) {
        preferences.remove(chatNameKey)
    } else {
        preferences[chatNameKey] = clean
    }
}
