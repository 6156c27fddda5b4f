/*
 * Posts and cancels update notifications under three fixed IDs, so each kind replaces its own
 * earlier copy instead of stacking. Every notification comes from builder, which first makes sure
 * the channel exists and sets a tap action that launches the app. post returns without showing
 * anything when the user has notifications turned off. The progress notification is ongoing and
 * alerts only once, and notifyReady cancels it before posting the ready one, so the two are never
 * shown together.
 */
package com.renrivio.vpn.data.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.renrivio.vpn.R

/**
 * Update notifications on one channel: "available", download progress and "ready to install".
 * Tapping any of them opens the app.
 */
object UpdateNotifications {
    /**
     * The user's channel settings are tied to this ID; a different ID would create a separate
     * channel.
     */
    private const val CHANNEL_ID = "updates"
    /**
     * Posting again with the same ID updates that notification in place.
     */
    private const val ID_AVAILABLE = 3001
    private const val ID_PROGRESS = 3002
    private const val ID_READY = 3003

    fun notifyAvailable(context: Context, info: UpdateInfo) {
        post(
            context,
            ID_AVAILABLE,
            builder(context)
                .setContentTitle("Доступно обновление")
                .setContentText("Доступна версия ${info.versionName}"),
        )
    }

    fun cancelAvailable(context: Context) = cancel(context, ID_AVAILABLE)

    fun notifyProgress(context: Context, info: UpdateInfo, progress: Float) {
        // e.g. 0.427f gives 42; values outside 0..1 are clamped, so 1.2f shows 100%.
        val percent = (progress * 100).toInt().coerceIn(0, 100)
        // Ongoing with auto-cancel off (overriding builder's true), so the user can't swipe it
        // away or clear it by tapping mid-download; onlyAlertOnce keeps each percent update
        // silent.
        post(
            context,
            ID_PROGRESS,
            builder(context)
                .setContentTitle("Загрузка ${info.versionName}")
                .setContentText("$percent%")
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false),
        )
    }

    fun cancelProgress(context: Context) = cancel(context, ID_PROGRESS)

    /** Replaces the progress notification with the "ready" one. */
    fun notifyReady(context: Context, info: UpdateInfo) {
        // Cancelled first so the finished download doesn't leave a stuck ongoing notification
        // beside the ready one.
        cancelProgress(context)
        post(
            context,
            ID_READY,
            builder(context)
                .setContentTitle("Обновление загружено")
                .setContentText("Версия ${info.versionName} готова к установке"),
        )
    }

    fun cancelReady(context: Context) = cancel(context, ID_READY)

    private fun builder(context: Context): NotificationCompat.Builder {
        ensureChannel(context)
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo_mark)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context))
    }

    /**
     * Null when the package has no launcher entry; the notification then has no tap action.
     */
    private fun openAppIntent(context: Context): PendingIntent? {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            ?: return null
        // Request code 0 with FLAG_UPDATE_CURRENT makes all three notifications share one
        // PendingIntent; immutable because nothing needs to fill in the intent.
        return PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun ensureChannel(context: Context) {
        // Channels exist only from Android O on; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left alone, keeping any changes the user made to it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Обновления", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    private fun post(context: Context, id: Int, builder: NotificationCompat.Builder) {
        val manager = NotificationManagerCompat.from(context)
        // Without the notification permission (Android 13+) nothing is shown.
        if (!manager.areNotificationsEnabled()) return
        // With the same id this replaces the earlier notification of that kind.
        manager.notify(id, builder.build())
    }

    /**
     * Cancelling an id that isn't showing does nothing, so callers can cancel without checking.
     */
    private fun cancel(context: Context, id: Int) {
        NotificationManagerCompat.from(context).cancel(id)
    }
}
