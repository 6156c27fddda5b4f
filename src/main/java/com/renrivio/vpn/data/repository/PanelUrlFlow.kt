/*
 * Streams the panel URL from each upstream Preferences snapshot, reading the repository's
 * panelUrlKey and falling back to BuildConfig.PANEL_URL.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences
import com.renrivio.vpn.BuildConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PanelUrlFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // An absent or blank stored value emits BuildConfig.PANEL_URL, so downstream receives
        // either the stored URL or the build-time default.
        upstream.collect { prefs ->
            collector.emit(prefs[repository.panelUrlKey]?.takeIf { it.isNotBlank() } ?: BuildConfig.PANEL_URL)
        }
    }
}
