/*
 * Builds the low-importance status channel and the ongoing notification that the VPN service shows
 * while the tunnel is up. ensureChannel has to run before build's notification is posted, because
 * the builder only refers to the channel by CHANNEL_ID.
 */
package com.renrivio.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.renrivio.vpn.R

/** The foreground notification of [RenrivioVpnService]. */
object VpnNotifications {

    /**
     * Shared by ensureChannel and build. Changing it creates a new channel and leaves the old one
     * in place instead of renaming it.
     */
    private const val CHANNEL_ID = "vpn_status"

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating an existing channel again only refreshes its name and description.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Состояние VPN-подключения"
                setShowBadge(false)
            },
        )
    }

    /** Ongoing notification saying the tunnel is on; a tap opens the app. */
    fun build(context: Context): Notification {
        // Null when the package has no launcher activity; the notification is then built with no
        // tap action.
        val openApp = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(
                context,
                0,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        return Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo_mark)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("VPN включён")
            .setContentIntent(openApp)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }
}
