/*
 * Maps each Preferences snapshot from the upstream flow to the activation code stored under the
 * repository's activationCodeKey, emitting once per snapshot.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActivationCodeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { prefs ->
            val code = prefs[repository.activationCodeKey]
            // A missing, empty or whitespace-only code emits null, so collectors see a single
            // absent state.
            collector.emit(if (code.isNullOrBlank()) null else code)
        }
    }
}
