/*
 * Collects home-screen events and launches the VPN permission intent for each RequestVpnPermission
 * event, ignoring every other event type.
 */
package com.renrivio.vpn.ui.screens.home

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import kotlinx.coroutines.flow.FlowCollector

internal class VpnPermissionCollector(
    private val permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : FlowCollector<HomeEvent> {
    override suspend fun emit(value: HomeEvent) {
        if (value is HomeEvent.RequestVpnPermission) {
            permissionLauncher.launch(value.intent)
        }
    }
}
