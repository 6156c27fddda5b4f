/*
 * Handles the broadcast from an install session and ignores any other action. A
 * pending-user-action status launches the confirmation intent carried in the extras. Success is
 * logged at debug level, and every other status is logged as an error with its message.
 */
package com.renrivio.vpn.data.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat
import com.renrivio.vpn.vpn.VpnLog

/**
 * Receives the install-session result broadcast.
 *
 * On [PackageInstaller.STATUS_PENDING_USER_ACTION] it fires the supplied
 * confirmation Activity (the system install prompt). Success is only
 * logged; any other status is logged as a failure.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != UpdateInstaller.ACTION_INSTALL_RESULT) return

        // A missing status extra reads as STATUS_FAILURE, so it lands in the error branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = IntentCompat.getParcelableExtra(
                    intent, Intent.EXTRA_INTENT, Intent::class.java,
                )
                // NEW_TASK is added because the activity is started from a receiver context rather
                // than an Activity. A null confirmation intent does nothing, and a failed start is
                // logged instead of thrown.
                confirm?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    ?.let { runCatching { context.startActivity(it) }
                        .onFailure { e -> VpnLog.e(TAG, "cannot show install confirmation", e) }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                VpnLog.d(TAG, "install session committed")
            }
            else -> {
                // The message extra may be absent, in which case the log shows null.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                VpnLog.e(TAG, "install failed: status=$status message=$msg")
            }
        }
    }

    private companion object {
        const val TAG = "Update"
    }
}
