/*
 * Writes a trimmed support URL into MutablePreferences under supportUrlKey, or removes that key
 * when nothing remains.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.updateSupportUrl(url: String?, repository: SettingsRepository) {
    // Null becomes empty, so "  " and null both clear the key.
    val normalized = url?.trim().orEmpty()
    if (normalized.isBlank()) remove(repository.supportUrlKey) else set(repository.supportUrlKey, normalized)
}
