/*
 * Turns the stored theme name into a ThemeMode for every upstream preferences snapshot, and uses
 * SYSTEM by default.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences
import com.renrivio.vpn.data.model.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<ThemeMode> {
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        upstream.collect { preferences ->
            collector.emit(
                preferences[repository.themeModeKey]
                    ?.let { raw -> ThemeMode.entries.firstOrNull { it.name == raw } }
                    ?: ThemeMode.SYSTEM,
            )
        }
    }
}
