/*
 * Turns the upstream Preferences stream into a stream of the stored login, read under the
 * repository's loginKey, with one emission per snapshot.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LoginFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { prefs ->
            val login = prefs[repository.loginKey]
            // Blank or absent logins become null; other values pass through untrimmed.
            collector.emit(if (login.isNullOrBlank()) null else login)
        }
    }
}
