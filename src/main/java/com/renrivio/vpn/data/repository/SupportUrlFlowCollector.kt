/*
 * Forwards the support URL from each Preferences snapshot, read under the repository's
 * supportUrlKey, to the wrapped String? collector.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

private class SupportUrlFlowCollector<T>(
    private val collector: FlowCollector<String?>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val url = value[repository.supportUrlKey]
        // A null or blank URL is sent as null.
        collector.emit(if (url.isNullOrBlank()) null else url)
    }
}
