/*
 * Adapts a String? collector so it can receive Preferences snapshots, forwarding the activation
 * code stored under the repository's activationCodeKey.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

private class ActivationCodeFlowCollector<T>(
    private val collector: FlowCollector<String?>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val code = value[repository.activationCodeKey]
        // A null or blank code, such as "  ", is forwarded as null; other values pass through as
        // stored.
        collector.emit(if (code.isNullOrBlank()) null else code)
    }
}
