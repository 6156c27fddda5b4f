/*
 * Stores the split-tunnel package set as it is, or removes its key when the set is empty.
 */
package com.renrivio.vpn.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun SettingsRepository.applySplitTunnelPackages(
    preferences: MutablePreferences,
    packages: Set<String>,
) {
    if (packages.isEmpty()) {
        preferences.remove(routePackagesKey)
    } else {
        preferences[routePackagesKey] = packages
    }
}
