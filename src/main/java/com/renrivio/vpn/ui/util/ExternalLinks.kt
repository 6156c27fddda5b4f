package com.renrivio.vpn.ui.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Opens [url] in an outside app (a browser); without one, a toast says so. */
fun Context.openExternalLink(url: String) {
    // NEW_TASK lets this start an activity from a non-Activity context, such as the application
    // context.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Only a missing handler is caught. Uri.parse accepts any text, so a bad link reaches the
        // handler as it is.
        Toast.makeText(this, "Не найдено приложение, чтобы открыть ссылку", Toast.LENGTH_SHORT).show()
    }
}
