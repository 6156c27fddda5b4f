/*
 * Adapts a String? collector to receive Preferences snapshots, forwarding the username stored
 * under the repository's usernameKey.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

private class UsernameFlowCollector<T>(
    private val collector: FlowCollector<String?>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val username = value[repository.usernameKey]
        // A null or blank username, such as "  ", is forwarded as null.
        collector.emit(if (username.isNullOrBlank()) null else username)
    }
}
