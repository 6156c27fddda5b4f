/*
 * Maps each upstream Preferences snapshot to the username stored under the repository's
 * usernameKey, emitting once per snapshot.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UsernameFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { prefs ->
            val username = prefs[repository.usernameKey]
            // A missing, empty or whitespace-only username emits null instead of the raw string.
            collector.emit(if (username.isNullOrBlank()) null else username)
        }
    }
}
