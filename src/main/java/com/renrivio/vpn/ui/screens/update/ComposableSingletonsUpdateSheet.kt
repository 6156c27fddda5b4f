/*
 * Holds one composable lambda that draws the update sheet's drag handle: a 36 by 3 dp bar with 2
 * dp rounded corners, filled with the theme border color and padded 12 dp above and 4 dp below.
 */
package com.renrivio.vpn.ui.screens.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renrivio.vpn.ui.theme.RenrivioTheme

/**
 * As an object property, the lambda is created once and the same instance is reused wherever the
 * handle is placed.
 */
object ComposableSingletonsUpdateSheet {
    // Small rounded drag handle drawn at the top of the update sheet.
    internal val dragHandle: @Composable () -> Unit = {
        Box(
            Modifier
                .padding(top = 12.dp, bottom = 4.dp)
                .size(width = 36.dp, height = 3.dp)
                .background(RenrivioTheme.colors.border, RoundedCornerShape(2.dp))
        )
    }
}
