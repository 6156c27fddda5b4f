/*
 * Stores a trimmed username in MutablePreferences under usernameKey, or deletes that key when the
 * input is null or blank.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.updateUsername(username: String?, repository: SettingsRepository) {
    // Trimming " bob " stores "bob"; trimming "  " leaves "", which removes the key.
    val normalized = username?.trim().orEmpty()
    if (normalized.isBlank()) remove(repository.usernameKey) else set(repository.usernameKey, normalized)
}
