package com.renrivio.vpn.ui.screens.stats

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

// Иконка приложения 72×72; null, если иконки нет или отрисовка не удалась.
internal suspend fun appIconBitmap(usage: AppUsage): ImageBitmap? =
    runCatching {
        // Any exception while drawing the icon becomes null instead of escaping, so one broken
        // icon only loses its picture.
        usage.icon?.toBitmap(width = 72, height = 72)?.asImageBitmap()
    }.getOrNull()
