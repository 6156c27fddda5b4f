/*
 * Draws a 52dp circular send button whose fill and icon tint both follow enabled, and on tap plays
 * a haptic tick and then calls onClick.
 */
package com.renrivio.vpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.renrivio.vpn.R
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.util.Haptics

/** Circular send button, accent-tinted when enabled. */
@Composable
fun SendButton(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read here during composition because the click lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    val tint = if (enabled) RenrivioTheme.colors.accent else RenrivioTheme.colors.surfaceElevated

    // Clipping before the background and clickable keeps both the fill and the ripple circular,
    // and clickable(enabled = false) ignores taps, so a disabled button neither ticks nor calls
    // onClick.
    Box(
        modifier = modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(tint)
            .clickable(enabled = enabled) {
                Haptics.tick(context)
                onClick()
            },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_send),
            contentDescription = "Отправить",
            modifier = Modifier.size(22.dp),
            tint = if (enabled) RenrivioTheme.colors.onAccent else RenrivioTheme.colors.textSecondary
        )
    }
}
