/*
 * Stores a trimmed subscription URL, or removes it when blank.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsRepository.applySubscriptionUrl(
    preferences: MutablePreferences,
    url: String?,
) {
    // Null and whitespace-only URLs both end up blank and clear the key.
    val clean = url?.trim().orEmpty()
    if (clean.isBlank()) {
        preferences.remove(subscriptionUrlKey)
    } else {
        preferences[subscriptionUrlKey] = clean
    }
}
