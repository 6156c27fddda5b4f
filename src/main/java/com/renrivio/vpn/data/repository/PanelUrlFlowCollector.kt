/*
 * Forwards the panel URL from each Preferences snapshot to the wrapped collector, using
 * BuildConfig.PANEL_URL when nothing usable is stored.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences
import com.renrivio.vpn.BuildConfig

import kotlinx.coroutines.flow.FlowCollector

private class PanelUrlFlowCollector<T>(
    private val collector: FlowCollector<String?>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The stored value is used only when it is non-blank; null or "   " falls back to the
        // build value.
        collector.emit(value[repository.panelUrlKey]?.takeIf { it.isNotBlank() } ?: BuildConfig.PANEL_URL)
    }
}
