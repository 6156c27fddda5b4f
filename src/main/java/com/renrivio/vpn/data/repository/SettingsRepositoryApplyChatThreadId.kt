/*
 * Stores the thread id exactly as given; even a blank id is written, not removed.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsRepository.applyChatThreadId(
    preferences: MutablePreferences,
    id: String,
) {
    preferences[chatThreadIdKey] = id
}
