package com.renrivio.vpn.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared spacing: the screens' side gutter and the minimum height of a tap target. */
object RenrivioMetrics {
    /**
     * Horizontal padding of the scrolling screens, such as the settings column.
     */
    val gutter: Dp = 20.dp
    val minTouch: Dp = 48.dp
}
