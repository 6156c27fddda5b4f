/*
 * Renders one chat message as a rounded bubble holding its text above a shortened timestamp. The
 * mine flag drives alignment, fill, border color and which bottom corner is squared.
 */
package com.renrivio.vpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.machineValueStyle

@Composable
internal fun MessageBubble(
    body: String,
    createdAt: String,
    mine: Boolean,
    modifier: Modifier = Modifier,
) {
    // The bottom corner on the sender's side is squared off.
    val bubble = RoundedCornerShape(
        topStart = 16.dp, topEnd = 16.dp,
        bottomEnd = if (mine) 4.dp else 16.dp,
        bottomStart = if (mine) 16.dp else 4.dp,
    )
    // Own messages get a faint accent fill, and the border uses a stronger alpha of the same
    // accent so the outline stays visible against it.
    val background = if (mine) RenrivioTheme.colors.accent.copy(alpha = 0.14f) else RenrivioTheme.colors.surface
    val borderColor = if (mine) RenrivioTheme.colors.accent.copy(alpha = 0.32f) else RenrivioTheme.colors.border
    // The row spans the full width so the arrangement can push the bubble to the right edge for
    // own messages and to the left otherwise.
    Row(modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .background(background, bubble)
                .border(1.dp, borderColor, bubble)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(body, color = RenrivioTheme.colors.textPrimary, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            // Keeps the first 16 characters of an ISO-style date-time, which is the date plus
            // hours and minutes, and swaps the 'T' separator for a space; shorter strings are kept
            // whole.
            Text(
                createdAt.take(16).replace('T', ' '),
                color = RenrivioTheme.colors.textSecondary,
                style = machineValueStyle.copy(fontSize = 10.sp),
            )
        }
    }
}
