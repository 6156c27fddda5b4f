package com.renrivio.vpn.ui.theme

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

private const val MOTION_MS = 220

/**
 * Length of screen transitions in milliseconds; 0 when the user has turned animations off in
 * the system settings.
 */
@Composable
fun motionDuration(): Int {
    val context = LocalContext.current
    // Read once per context, so a change to the system setting is missed while this context stays
    // the same.
    val scale = remember(context) {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    }
    // Only a scale of exactly 0 turns motion off; any other scale, such as 0.5, still gives the
    // full 220 ms.
    return if (scale == 0f) 0 else MOTION_MS
}
