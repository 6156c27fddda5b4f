/*
 * Emits the chat name from each upstream preferences snapshot, once per snapshot, even when the
 * value did not change.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatNameFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { preferences ->
            collector.emit(preferences[repository.chatNameKey].takeIf { !it.isNullOrBlank() })
        }
    }
}
