/*
 * Maps each upstream Preferences snapshot to the support URL stored under the repository's
 * supportUrlKey, emitting once per snapshot, with no default.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SupportUrlFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { prefs ->
            val url = prefs[repository.supportUrlKey]
            // Missing or blank URLs emit null; other values pass through unchanged.
            collector.emit(if (url.isNullOrBlank()) null else url)
        }
    }
}
