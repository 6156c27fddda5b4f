/*
 * Holds reusable composable slot lambdas: an empty action row, a back-arrow icon and a chevron
 * glyph, the latter two colored from RenrivioTheme.
 */
package com.renrivio.vpn.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renrivio.vpn.ui.theme.RenrivioTheme

object ComposableSingletonsRenrivioComponents {
    /**
     * Draws nothing, for slots that need a RowScope lambda but no content.
     */
    internal val noActions: @Composable RowScope.() -> Unit = { }

    /**
     * The auto-mirrored icon flips in right-to-left layouts; accessibility services read the
     * content description.
     */
    internal val backArrow: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
            tint = RenrivioTheme.colors.textPrimary,
        )
    }

    internal val chevron: @Composable RowScope.() -> Unit = {
        Text(
            text = "›",
            color = RenrivioTheme.colors.textSecondary,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
