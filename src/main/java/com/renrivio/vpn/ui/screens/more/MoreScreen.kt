/*
 * Draws a scrollable screen with two grouped sections whose rows open external links, open the
 * password dialog in MoreViewModel, or call the chat callback. The support URL and the dialog
 * state come from MoreViewModel, and taps go back into its open, dismiss and change methods. The
 * password dialog is emitted after the column and only while its state reports it visible.
 */
package com.renrivio.vpn.ui.screens.more

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.vpn.ui.components.PasswordDialog
import com.renrivio.vpn.ui.components.RenrivioGroupRow
import com.renrivio.vpn.ui.components.RenrivioSection
import com.renrivio.vpn.ui.components.RenrivioTopBar
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.util.openExternalLink

@Composable
fun MoreScreen(
    onOpenChat: () -> Unit,
    viewModel: MoreViewModel = hiltViewModel(),
) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED and this composable recomposes on each new value.
    val supportUrl by viewModel.supportUrl.collectAsStateWithLifecycle()
    val password by viewModel.password.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Used when no support URL is configured or it is blank
    val fallback = "https://site.example"
    // A null, empty or whitespace-only value such as "  " falls through to the fallback, and any
    // other value is used unchanged.
    val url = supportUrl?.takeIf { it.isNotBlank() } ?: fallback

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RenrivioTheme.colors.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = RenrivioMetrics.gutter),
    ) {
        Spacer(Modifier.height(8.dp))
        RenrivioTopBar(title = "Прочее", onBack = null)
        Spacer(Modifier.height(24.dp))

        RenrivioSection(title = "Аккаунт") {
            RenrivioGroupRow(
                title = "Личный кабинет",
                subtitle = "Ссылка и QR-код подписки",
                onClick = { context.openExternalLink("https://portal.example") },
            )
            RenrivioGroupRow(
                title = "Сменить пароль",
                subtitle = "Пароль для приложения и кабинета",
                onClick = viewModel::openPasswordDialog,
            )
        }
        Spacer(Modifier.height(24.dp))
        RenrivioSection(title = "Помощь") {
            RenrivioGroupRow(
                title = "Сайт",
                subtitle = url.removePrefix("https://").removePrefix("http://"),
                onClick = { context.openExternalLink(url) },
            )
            RenrivioGroupRow(
                title = "Чат с администратором",
                subtitle = "Написать напрямую и получить ответ",
                onClick = onOpenChat,
            )
        }
        Spacer(Modifier.height(40.dp))
    }

    // The dialog sits outside the scrolling column, so the column's scroll and padding modifiers
    // do not wrap it.
    if (password.visible) {
        PasswordDialog(
            state = password,
            onDismiss = viewModel::dismissPasswordDialog,
            onChange = viewModel::changePassword,
        )
    }
}
