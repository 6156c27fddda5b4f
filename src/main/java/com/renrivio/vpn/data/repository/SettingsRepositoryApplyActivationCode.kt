/*
 * Trims an activation code and stores it in the given preferences, or removes its key when blank.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsRepository.applyActivationCode(
    preferences: MutablePreferences,
    code: String,
) {
    val clean = code.trim()
    if (clean.isBlank()) {
        preferences.remove(activationCodeKey)
    } else {
        preferences[activationCodeKey] = clean
    }
}
