/*
 * Describes one app's traffic usage, identified by uid, with byte count.
 */
package com.renrivio.vpn.ui.screens.stats

import android.graphics.drawable.Drawable

data class AppUsage(
    val uid: Int,
    val packageName: String,
    val label: String,
    val bytes: Long,
    val icon: Drawable?
)
