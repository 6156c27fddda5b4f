/*
 * Receives Preferences snapshots and forwards the login stored under the repository's loginKey to
 * the wrapped String? collector.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

private class LoginFlowCollector<T>(
    private val collector: FlowCollector<String?>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val login = value[repository.loginKey]
        // Null or blank logins are emitted as null.
        collector.emit(if (login.isNullOrBlank()) null else login)
    }
}
