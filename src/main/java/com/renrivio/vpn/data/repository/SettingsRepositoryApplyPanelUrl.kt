/*
 * Stores a cleaned panel URL, or removes its key when blank.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsRepository.applyPanelUrl(
    preferences: MutablePreferences,
    url: String,
) {
    // Trimming runs first, so " a// " becomes "a"; a lone "/" ends up blank and clears the key.
    val clean = url.trim().trimEnd('/')
    if (clean.isBlank()) {
        preferences.remove(panelUrlKey)
    } else {
        preferences[panelUrlKey] = clean
    }
}
