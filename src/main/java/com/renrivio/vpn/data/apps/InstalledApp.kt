package com.renrivio.vpn.data.apps

import android.graphics.drawable.Drawable

/**
 * A launchable app as the routing picker shows it; icon is null when the app has none.
 */
data class InstalledApp(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
)
