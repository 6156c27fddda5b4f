/*
 * Emits the subscription URL from each upstream preferences snapshot, or null when none is set.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubscriptionUrlFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { preferences ->
            collector.emit(preferences[repository.subscriptionUrlKey].takeIf { !it.isNullOrBlank() })
        }
    }
}
