/*
 * Renders the settings tab as one vertically scrolling column. SettingsScreen collects seven
 * view-model flows as lifecycle-aware state and lays out the account, theme, routing, help, app
 * and leave groups. Every navigation goes out through the caller's lambdas. Taps that change data
 * go back to the view model (theme, update actions, clearing the profile), so the screen itself
 * keeps only the dialog flag. The private helpers below draw one account line and turn a ThemeMode
 * or UpdateState into display text.
 */
package com.renrivio.vpn.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.vpn.data.model.ThemeMode
import com.renrivio.vpn.data.update.UpdateState
import com.renrivio.vpn.ui.components.RenrivioGroup
import com.renrivio.vpn.ui.components.RenrivioGroupRow
import com.renrivio.vpn.ui.components.RenrivioSection
import com.renrivio.vpn.ui.components.RenrivioTopBar
import com.renrivio.vpn.ui.components.SectionLabel
import com.renrivio.vpn.ui.screens.stats.OptionChip
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.machineValueStyle
import com.renrivio.vpn.ui.util.openExternalLink

/**
 * Settings tab: the account and its key, the theme, routing, the log, support, the app version
 * with its update actions, and leaving the profile. Leaving ends on the key screen, the only exit
 * this screen has.
 */
@Composable
fun SettingsScreen(
    onOpenLogs: () -> Unit,
    onOpenRouting: () -> Unit,
    onOpenRoutingRules: () -> Unit,
    onChangeKey: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // screen is below STARTED, and a new value recomposes the screen.
    val activationCode by viewModel.activationCode.collectAsStateWithLifecycle()
    val username by viewModel.username.collectAsStateWithLifecycle()
    val login by viewModel.login.collectAsStateWithLifecycle()
    val routingSummary by viewModel.routingSummary.collectAsStateWithLifecycle()
    val themeMode by viewModel.themeMode.collectAsStateWithLifecycle()
    val supportUrl by viewModel.supportUrl.collectAsStateWithLifecycle()
    // One snapshot of the update state drives both the version row's subtitle and its click
    // action, so the two always agree.
    val update by viewModel.updateState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The flag is held with remember, not rememberSaveable, so an open dialog survives
    // recomposition but not a configuration change.
    var confirmLeave by remember { mutableStateOf(false) }

    // verticalScroll comes before padding, so the gutter is applied inside the scrolling content
    // rather than shrinking the scroll viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RenrivioTheme.colors.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = RenrivioMetrics.gutter),
    ) {
        Spacer(Modifier.height(8.dp))
        // onBack is null because this is a top-level tab with no back callback.
        RenrivioTopBar(title = "Настройки", onBack = null)
        Spacer(Modifier.height(24.dp))

        SectionLabel("Аккаунт")
        Spacer(Modifier.height(8.dp))
        RenrivioGroup {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // A null value shows as a dash, so the row keeps its place when the username,
                // login or key is missing.
                AccountLine("Пользователь", username ?: "—")
                Spacer(Modifier.height(10.dp))
                AccountLine("Логин", login ?: "—")
                Spacer(Modifier.height(10.dp))
                AccountLine("Ключ", activationCode ?: "—")
            }
            // Changing the key and leaving the profile both end in onChangeKey; this row calls it
            // directly, without clearing anything.
            RenrivioGroupRow(
                title = "Сменить ключ",
                subtitle = "Ввести другой ключ активации",
                onClick = onChangeKey,
            )
        }

        Spacer(Modifier.height(24.dp))
        SectionLabel("Тема")
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per ThemeMode entry, in declaration order. The selected chip is the one
            // equal to the collected themeMode, so a tap shows as selected only once the view
            // model publishes the new mode.
            ThemeMode.entries.forEach { mode ->
                OptionChip(
                    label = themeLabel(mode),
                    selected = themeMode == mode,
                    onClick = { viewModel.setThemeMode(mode) },
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        RenrivioSection(title = "Маршрутизация") {
            RenrivioGroupRow(
                title = "Приложения через VPN",
                subtitle = routingSummary,
                onClick = onOpenRouting,
            )
            RenrivioGroupRow(
                title = "Правила маршрутизации",
                subtitle = "Домены, IP-адреса и гео-списки",
                onClick = onOpenRoutingRules,
            )
        }

        Spacer(Modifier.height(24.dp))
        RenrivioSection(title = "Помощь") {
            RenrivioGroupRow(
                title = "Журнал подключения",
                subtitle = "Последние записи VPN-службы",
                onClick = onOpenLogs,
            )
            // The support link comes from the subscription; without one the row is not shown.
            supportUrl?.takeIf { it.isNotBlank() }?.let { url ->
                RenrivioGroupRow(
                    title = "Поддержка",
                    subtitle = url.removePrefix("https://").removePrefix("http://"),
                    onClick = { context.openExternalLink(url) },
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        RenrivioSection(title = "Приложение") {
            // The click maps the update state to one action. Available downloads and
            // ReadyToInstall installs. Failed retries the download when it still carries info, and
            // otherwise checks again. Checking and Downloading ignore the tap. Every other state,
            // such as Idle or UpToDate, starts a check.
            RenrivioGroupRow(
                title = "Версия ${viewModel.currentVersionName}",
                subtitle = updateSubtitle(update),
                onClick = {
                    // The row's action follows the update state: fetch, install, or check again.
                    when (val s = update) {
                        is UpdateState.Available -> viewModel.downloadUpdate()
                        is UpdateState.ReadyToInstall -> viewModel.installUpdate()
                        is UpdateState.Failed ->
                            if (s.info != null) viewModel.downloadUpdate() else viewModel.checkForUpdates()
                        is UpdateState.Checking, is UpdateState.Downloading -> Unit
                        else -> viewModel.checkForUpdates()
                    }
                },
            )
        }

        Spacer(Modifier.height(24.dp))
        RenrivioGroup {
            // The tap opens the confirmation dialog instead of clearing at once; trailing is
            // passed as an empty slot.
            RenrivioGroupRow(
                title = "Выйти из профиля",
                subtitle = "Ключ и вход будут удалены с устройства",
                onClick = { confirmLeave = true },
                trailing = {},
            )
        }
        Spacer(Modifier.height(40.dp))
    }

    // The dialog is shown only while confirmLeave is true. A dismiss request or the cancel button
    // only resets the flag and keeps the profile.
    if (confirmLeave) {
        // Confirm closes the dialog first, then asks the view model to clear the profile, passing
        // onChangeKey as clearProfile's completion callback.
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLeave = false
                        viewModel.clearProfile(onDone = onChangeKey)
                    },
                ) { Text("Выйти", color = RenrivioTheme.colors.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLeave = false }) { Text("Отмена") }
            },
            title = { Text("Выйти из профиля?") },
            text = {
                Text(
                    "Ключ активации и данные входа будут удалены. Чтобы снова подключиться, понадобится ключ.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            containerColor = RenrivioTheme.colors.surface,
            titleContentColor = RenrivioTheme.colors.textPrimary,
            textContentColor = RenrivioTheme.colors.textPrimary,
        )
    }
}

/**
 * One label/value row. The label has weight 1f, so it fills the free width and pushes the value to
 * the right edge. The unweighted value is measured first, so a long value squeezes the label.
 */
@Composable
private fun AccountLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = RenrivioTheme.colors.textSecondary,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            style = machineValueStyle.copy(fontSize = 13.sp),
            color = RenrivioTheme.colors.textPrimary,
        )
    }
}

/**
 * The when has no else branch, so adding a ThemeMode entry fails to compile until it gets a label
 * here.
 */
private fun themeLabel(mode: ThemeMode): String = when (mode) {
    ThemeMode.SYSTEM -> "Системная"
    ThemeMode.DARK -> "Тёмная"
    ThemeMode.LIGHT -> "Светлая"
}

/**
 * Subtitle for the version row; like themeLabel, this when has no else and must cover every
 * UpdateState. Downloading turns progress into a whole percent clamped to 0..100. Progress 0.456
 * gives 45, since toInt truncates, and 1.2 would give 120, clamped to 100. Failed shows the
 * state's own message.
 */
private fun updateSubtitle(state: UpdateState): String = when (state) {
    is UpdateState.Idle -> "Проверить обновления"
    is UpdateState.Checking -> "Проверяем обновления…"
    is UpdateState.UpToDate -> "Установлена последняя версия"
    is UpdateState.Available ->
        if (state.mandatory) "Требуется версия ${state.info.versionName} — загрузить"
        else "Доступна версия ${state.info.versionName} — загрузить"
    is UpdateState.Downloading -> "Загрузка ${state.info.versionName}: ${(state.progress * 100).toInt().coerceIn(0, 100)}%"
    is UpdateState.ReadyToInstall -> "Версия ${state.info.versionName} загружена — установить"
    is UpdateState.Failed -> state.message
}
