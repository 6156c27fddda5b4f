/*
 * Applies the activation code, username and subscription URL in one preferences edit; each is
 * trimmed and stored, or its key is removed when blank, independently of the others.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsRepository.applyProvisionedProfile(
    preferences: MutablePreferences,
    activationCode: String,
    username: String,
    subscriptionUrl: String?,
) {
    val code = activationCode.trim()
    if (code.isBlank()) {
        preferences.remove(activationCodeKey)
    } else {
        preferences[activationCodeKey] = code
    }

    val nextUsername = username.trim()
    if (nextUsername.isBlank()) {
        preferences.remove(usernameKey)
    } else {
        preferences[usernameKey] = nextUsername
    }

    // A null URL counts as blank and clears the stored one.
    val nextUrl = subscriptionUrl?.trim().orEmpty()
    if (nextUrl.isBlank()) {
        preferences.remove(subscriptionUrlKey)
    } else {
        preferences[subscriptionUrlKey] = nextUrl
    }
}
