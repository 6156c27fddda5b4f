/*
 * Stores the last config JSON as given, without trimming or validating it, or removes its key when
 * blank.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsRepository.applyLastConfig(
    preferences: MutablePreferences,
    json: String,
) {
    if (json.isBlank()) {
        preferences.remove(lastConfigKey)
    } else {
        preferences[lastConfigKey] = json
    }
}
