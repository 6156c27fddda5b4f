/*
 * Renders an installed app's icon as a 96 by 96 Compose bitmap.
 */
package com.renrivio.vpn.ui.screens.routing

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.renrivio.vpn.data.apps.InstalledApp

/**
 * Yields null when the app has no icon or the conversion throws.
 */
internal fun appIconBitmap(app: InstalledApp): ImageBitmap? =
    runCatching { app.icon?.toBitmap(width = 96, height = 96)?.asImageBitmap() }.getOrNull()
