/*
 * Notification-permission result callback that ignores the granted flag.
 */
package com.renrivio.vpn.ui.screens.home

internal object NotificationPermissionCallback : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {}
}
