/*
 * Renders the home tab from HomeViewModel's state flow and sends its taps back into the view
 * model: connect or disconnect, refresh, latency measurement, server choice and error dismissal.
 * The view model's events are collected to start the system VPN consent screen, whose result
 * returns through onPermissionResult. The screen asks once for notification permission on API 33+
 * and calls onForeground on every resume. Private composables draw the status block, the
 * selected-server card and the subscription card. The server list opens in a modal bottom sheet
 * whose open flag is shared with the server card through ShowServersAction.
 */
package com.renrivio.vpn.ui.screens.home

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.vpn.data.model.ServerConfig
import com.renrivio.vpn.data.model.TrafficInfo
import com.renrivio.vpn.ui.components.RenrivioGroup
import com.renrivio.vpn.ui.components.RenrivioGroupRow
import com.renrivio.vpn.ui.components.RenrivioOutlineButton
import com.renrivio.vpn.ui.components.RenrivioPrimaryButton
import com.renrivio.vpn.ui.components.RenrivioSection
import com.renrivio.vpn.ui.components.RenrivioTopBar
import com.renrivio.vpn.ui.components.SectionLabel
import com.renrivio.vpn.ui.format.formatLatency
import com.renrivio.vpn.ui.format.formatUptime
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.machineValueStyle
import com.renrivio.vpn.ui.theme.sectionLabelStyle
import com.renrivio.vpn.vpn.VpnState
import kotlinx.coroutines.delay

/**
 * Home tab: tunnel status and the connect button, the selected server with its latency, the
 * subscription's traffic and announcement, and a way to the connection log. The server list opens
 * in a bottom sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenLogs: () -> Unit,
    viewModel: HomeViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the screen is at least STARTED, so state
    // changes in the background cause no recomposition.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // A plain MutableState, so ShowServersAction can open the sheet; saveable so an open sheet
    // survives rotation.
    val showServers = rememberSaveable { mutableStateOf(false) }

    // The system VPN consent dialog: the view model asks for it through its events, and gets the
    // answer back as a boolean.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> viewModel.onPermissionResult(result.resultCode == Activity.RESULT_OK) }
    // Keyed on viewModel, so collection restarts only if a different view model instance arrives.
    // Each event is handed to VpnPermissionCollector, which holds the consent launcher.
    LaunchedEffect(viewModel) {
        viewModel.events.collect(VpnPermissionCollector(vpnPermissionLauncher))
    }

    // The service's notification needs POST_NOTIFICATIONS on API 33+; it is asked for once, and
    // the answer changes nothing here.
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        NotificationPermissionCallback,
    )
    // Saveable, so a prompt already shown is not repeated after rotation recreates this
    // composition.
    var notificationAsked by rememberSaveable { mutableStateOf(false) }
    // The Unit key runs this effect once each time the screen enters composition.
    LaunchedEffect(Unit) {
        // The permission only exists from API 33, hence the version check before
        // checkSelfPermission. The flag is set before the launch, so a later run of this effect
        // skips the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationAsked &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationAsked = true
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Fires on every ON_RESUME, including the first one after the screen appears.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.onForeground() }

    // The whole page scrolls as one column. The server list is not part of it; it appears in the
    // sheet composed after this column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RenrivioTheme.colors.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = RenrivioMetrics.gutter),
    ) {
        Spacer(Modifier.height(8.dp))
        // No back arrow, since onBack is null.
        RenrivioTopBar(title = "Подключение", onBack = null)
        Spacer(Modifier.height(20.dp))

        VpnStatus(state.vpn)

        Spacer(Modifier.height(20.dp))
        // Only Connected shows the disconnect button. Disconnected, Failed and Connecting all show
        // the primary button, which is disabled with a spinner during Connecting, so
        // toggleConnection cannot be tapped while connecting.
        if (state.vpn is VpnState.Connected) {
            RenrivioOutlineButton(text = "Отключить", onClick = viewModel::toggleConnection)
        } else {
            RenrivioPrimaryButton(
                text = "Подключить",
                onClick = viewModel::toggleConnection,
                loading = state.vpn is VpnState.Connecting,
                loadingText = "ПОДКЛЮЧАЕМСЯ",
            )
        }

        // The error block appears only while state.error is set. Its hide label calls
        // dismissError, and the block disappears once the view model clears the error.
        state.error?.let { message ->
            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(RenrivioTheme.colors.error.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    SectionLabel("Ошибка", color = RenrivioTheme.colors.error)
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = "СКРЫТЬ",
                        style = sectionLabelStyle.copy(letterSpacing = 1.2.sp),
                        color = RenrivioTheme.colors.textSecondary,
                        modifier = Modifier
                            .clickable(onClick = viewModel::dismissError)
                            .padding(horizontal = 4.dp, vertical = 4.dp),
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodySmall,
                    color = RenrivioTheme.colors.textPrimary,
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            SectionLabel("Сервер")
            Spacer(Modifier.weight(1f))
            // The label switches to its loading text but stays clickable, so refresh can be tapped
            // again while a load is running.
            Text(
                text = if (state.loading) "ЗАГРУЗКА…" else "ОБНОВИТЬ",
                style = sectionLabelStyle.copy(letterSpacing = 1.2.sp),
                color = RenrivioTheme.colors.accent,
                modifier = Modifier
                    .clickable(onClick = viewModel::refresh)
                    .heightIn(min = RenrivioMetrics.minTouch)
                    .padding(horizontal = 4.dp, vertical = 14.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        // formatLatency folds the last measurement and the probing flag into one string.
        // ShowServersAction wraps the shared sheet flag, so a tap on the card opens the sheet.
        SelectedServerCard(
            server = state.selectedServer,
            latency = formatLatency(state.latencyMs, state.latencyProbing),
            onOpenServers = ShowServersAction(showServers),
            onMeasure = viewModel::measureLatency,
        )

        Spacer(Modifier.height(24.dp))
        // SubscriptionCard takes the whole state because it needs both the traffic and the profile
        // title from meta.
        SubscriptionCard(state)

        // The block depends only on meta.hasAnnouncement. The text falls back to an empty string
        // if announce is null.
        if (state.meta.hasAnnouncement) {
            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(RenrivioTheme.colors.surface, RoundedCornerShape(14.dp))
                    .border(1.dp, RenrivioTheme.colors.accent.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                SectionLabel("Объявление", color = RenrivioTheme.colors.accent)
                Spacer(Modifier.height(6.dp))
                Text(
                    text = state.meta.announce.orEmpty(),
                    style = MaterialTheme.typography.bodySmall,
                    color = RenrivioTheme.colors.textPrimary,
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        // The row only calls onOpenLogs, so navigation to the log stays with the caller.
        RenrivioSection(title = "Диагностика") {
            RenrivioGroupRow(
                title = "Журнал подключения",
                subtitle = "Последние записи VPN-службы",
                onClick = onOpenLogs,
            )
        }
        Spacer(Modifier.height(24.dp))
    }

    // The sheet is composed only while the flag is true. A swipe or outside tap clears the flag,
    // and skipPartiallyExpanded opens the sheet fully at once.
    if (showServers.value) {
        ModalBottomSheet(
            onDismissRequest = { showServers.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            containerColor = RenrivioTheme.colors.backgroundRaised,
            contentColor = RenrivioTheme.colors.textPrimary,
            dragHandle = ComposableSingletonsHomeScreen.dragHandle,
        ) {
            SectionLabel("Серверы", modifier = Modifier.padding(horizontal = RenrivioMetrics.gutter))
            Spacer(Modifier.height(8.dp))
            // ServerListContent gets the server list, the selected id (null when no server is
            // selected) and a select callback. Choosing a server both tells the view model and
            // closes the sheet.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = RenrivioMetrics.gutter)
                    .padding(bottom = 20.dp),
                content = ServerListContent(
                    servers = state.servers,
                    selectedId = state.selectedServer?.id,
                    onSelect = { id ->
                        viewModel.selectServer(id)
                        showServers.value = false
                    },
                ),
            )
        }
    }
}

/** Status word and, by state, the uptime or the failure text. */
@Composable
private fun VpnStatus(vpn: VpnState) {
    // The when has no else branch, so it compiles only while these four cases cover VpnState.
    // Adding a state requires a new branch here.
    val (title, color) = when (vpn) {
        is VpnState.Disconnected -> "Отключено" to RenrivioTheme.colors.textSecondary
        is VpnState.Connecting -> "Подключение…" to RenrivioTheme.colors.textPrimary
        is VpnState.Connected -> "Подключено" to RenrivioTheme.colors.accent
        is VpnState.Failed -> "Ошибка подключения" to RenrivioTheme.colors.error
    }
    SectionLabel("Состояние")
    Spacer(Modifier.height(6.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 8 dp dot carries the state colour; the title text stays the primary colour in every
        // state.
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
            color = RenrivioTheme.colors.textPrimary,
        )
    }
    when (vpn) {
        is VpnState.Connected -> {
            // Ticks once a second while connected; the effect ends when the state changes.
            var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
            // Keyed on vpn, so a new Connected value restarts the ticker and leaving this branch
            // cancels it. The ticker never runs outside Connected. formatUptime receives
            // sinceMillis and the ticking now; for example, sinceMillis 65 000 ms before now means
            // 65 s of uptime.
            LaunchedEffect(vpn) {
                while (true) {
                    now = System.currentTimeMillis()
                    delay(1_000)
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = formatUptime(vpn.sinceMillis, now),
                style = machineValueStyle.copy(fontSize = 15.sp),
                color = RenrivioTheme.colors.textSecondary,
            )
        }
        is VpnState.Failed -> {
            Spacer(Modifier.height(6.dp))
            Text(
                text = vpn.message,
                style = MaterialTheme.typography.bodySmall,
                color = RenrivioTheme.colors.error,
            )
        }
        else -> {}
    }
}

/** The selected server; a tap opens the list, a tap on the latency pings again. */
@Composable
private fun SelectedServerCard(
    server: ServerConfig?,
    latency: String,
    onOpenServers: () -> Unit,
    onMeasure: () -> Unit,
) {
    RenrivioGroup {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenServers)
                .heightIn(min = RenrivioMetrics.minTouch)
                .padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = server?.name ?: "Нет серверов",
                    style = MaterialTheme.typography.titleSmall,
                    color = RenrivioTheme.colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = server?.detail ?: "Обновите список серверов",
                    style = machineValueStyle.copy(fontSize = 11.sp),
                    color = RenrivioTheme.colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Latency is shown only when there is a server. Its own clickable sits inside the
            // row's, so a tap on it measures latency instead of opening the list.
            if (server != null) {
                Text(
                    text = latency,
                    style = machineValueStyle.copy(fontSize = 13.sp),
                    color = RenrivioTheme.colors.accent,
                    modifier = Modifier
                        .clickable(onClick = onMeasure)
                        .heightIn(min = RenrivioMetrics.minTouch)
                        .padding(horizontal = 12.dp, vertical = 14.dp),
                )
            }
        }
    }
}

/** Traffic used against the quota, the expiry date and the subscription's health. */
@Composable
private fun SubscriptionCard(state: HomeUiState) {
    val traffic = state.traffic
    // Order matters. Expiry is checked first, so an expired subscription whose quota is also used
    // up shows EXPIRED, not LIMITED. LIMITED needs a finite quota: 10 GB used of 10 GB gives
    // LIMITED, while an unlimited plan never does.
    val health = when {
        traffic.isExpired() -> SubscriptionHealth.EXPIRED
        !traffic.isUnlimited && traffic.usedBytes >= traffic.totalBytes -> SubscriptionHealth.LIMITED
        else -> SubscriptionHealth.ACTIVE
    }
    val (healthText, healthColor) = when (health) {
        SubscriptionHealth.ACTIVE -> "Активна" to RenrivioTheme.colors.accent
        SubscriptionHealth.EXPIRED -> "Срок истёк" to RenrivioTheme.colors.error
        SubscriptionHealth.LIMITED -> "Трафик исчерпан" to RenrivioTheme.colors.error
    }
    SectionLabel("Подписка")
    Spacer(Modifier.height(8.dp))
    RenrivioGroup {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // profileTitle falls back to a generic label when null. weight(1f) keeps the
                // health label visible at the end of the row.
                Text(
                    text = state.meta.profileTitle ?: "Профиль",
                    style = MaterialTheme.typography.titleSmall,
                    color = RenrivioTheme.colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = healthText.uppercase(),
                    style = sectionLabelStyle.copy(letterSpacing = 1.2.sp),
                    color = healthColor,
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(
                    text = TrafficInfo.formatBytes(traffic.usedBytes),
                    style = machineValueStyle.copy(fontSize = 15.sp),
                    color = RenrivioTheme.colors.textPrimary,
                )
                // The right side shows either the no-limit text or the total quota, never both.
                Text(
                    text = if (traffic.isUnlimited) "без лимита" else "из ${TrafficInfo.formatBytes(traffic.totalBytes)}",
                    style = machineValueStyle.copy(fontSize = 12.sp),
                    color = RenrivioTheme.colors.textSecondary,
                )
            }
            if (!traffic.isUnlimited) {
                Spacer(Modifier.height(8.dp))
                // Reached only for finite quotas. The ratio is clamped, so 12 GB used of 10 GB
                // (1.2) draws a full bar. The bar turns to the error colour for both EXPIRED and
                // LIMITED.
                val fraction = (traffic.usedBytes.toFloat() / traffic.totalBytes.toFloat()).coerceIn(0f, 1f)
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier = Modifier.fillMaxWidth().height(3.dp),
                    color = if (health == SubscriptionHealth.ACTIVE) RenrivioTheme.colors.accent else RenrivioTheme.colors.error,
                    trackColor = RenrivioTheme.colors.border,
                )
            }
            // The expiry line appears only when expiryDate returns a date. Its wording is chosen
            // by health, not by comparing the date itself.
            traffic.expiryDate()?.let { date ->
                Spacer(Modifier.height(10.dp))
                Text(
                    text = if (health == SubscriptionHealth.EXPIRED) "Истекла $date" else "Действует до $date",
                    style = MaterialTheme.typography.bodySmall,
                    color = RenrivioTheme.colors.textSecondary,
                )
            }
        }
    }
}

/** One server in the picker sheet: name, detail and a round mark on the selected one. */
@Composable
internal fun ServerPickerRow(server: ServerConfig, selected: Boolean, onClick: () -> Unit) {
    // clickable comes before heightIn and padding, so the whole row, padding included, is the tap
    // target and is at least minTouch tall.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = RenrivioMetrics.minTouch)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                text = server.name,
                color = if (selected) RenrivioTheme.colors.accent else RenrivioTheme.colors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = server.detail,
                color = RenrivioTheme.colors.textSecondary,
                style = machineValueStyle.copy(fontSize = 10.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A ring is always drawn, in the accent colour when selected. The filled 10 dp inner dot
        // appears only for the selected server.
        Box(
            Modifier
                .size(20.dp)
                .clip(CircleShape)
                .border(
                    1.dp,
                    if (selected) RenrivioTheme.colors.accent else RenrivioTheme.colors.controlOutline,
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Box(
                    Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(RenrivioTheme.colors.accent),
                )
            }
        }
    }
}
