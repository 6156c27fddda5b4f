/*
 * Keeps the password dialog's cancel-button label as one reusable composable lambda, drawn in the
 * theme's secondary text color.
 */
package com.renrivio.vpn.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renrivio.vpn.ui.theme.RenrivioTheme

object ComposableSingletonsPasswordDialog {
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена", color = RenrivioTheme.colors.textSecondary)
    }
}
