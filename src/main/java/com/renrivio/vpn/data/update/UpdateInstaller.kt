package com.renrivio.vpn.data.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File

/**
 * Hands a verified APK to the system through a [PackageInstaller] session. The outcome arrives as
 * a broadcast to [UpdateInstallReceiver], which shows the confirmation prompt when the system asks
 * for one.
 */
object UpdateInstaller {
    const val ACTION_INSTALL_RESULT = "com.renrivio.vpn.action.INSTALL_RESULT"

    /**
     * Any failure, including the one rethrown after abandon, comes back as Result.failure.
     */
    fun install(context: Context, apk: File): Result<Unit> = runCatching {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
        }
        val sessionId = installer.createSession(params)
        // use closes the session after either commit or abandon.
        installer.openSession(sessionId).use { session ->
            try {
                apk.inputStream().use { input ->
                    session.openWrite("update.apk", 0, apk.length()).use { output ->
                        input.copyTo(output)
                        // fsync flushes the written bytes to storage before commit hands the
                        // session to the system.
                        session.fsync(output)
                    }
                }
                val intent = Intent(ACTION_INSTALL_RESULT)
                    .setClass(context, UpdateInstallReceiver::class.java)
                // Mutable so the installer can add its status extras to the broadcast.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    // FLAG_MUTABLE exists only from API 31, and older versions create mutable
                    // PendingIntents without it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                // Using sessionId as the request code gives each session its own PendingIntent, so
                // FLAG_UPDATE_CURRENT cannot overwrite another session's intent.
                val pending = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                session.commit(pending.intentSender)
            } catch (e: Exception) {
                // A session that could not be committed is dropped, so it does not linger.
                session.abandon()
                // Rethrown so that runCatching reports the failure.
                throw e
            }
        }
    }
}
