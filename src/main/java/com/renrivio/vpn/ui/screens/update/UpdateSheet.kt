/*
 * Renders a modal bottom sheet for an app update, driven entirely by the UpdateState passed in,
 * and turns taps into the onDownload, onInstall and onDismiss callbacks without changing that
 * state itself. UpdateSheet pulls the UpdateInfo out of the state and stops early when there is
 * none. It then lays out a scrollable body of version, size and changelog, and picks the action
 * area from the state variant. ChangelogLine draws one bulleted entry, and DownloadProgress shows
 * the percentage and a bar for the Downloading state.
 */
package com.renrivio.vpn.ui.screens.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrivio.vpn.data.model.TrafficInfo
import com.renrivio.vpn.data.update.UpdateState
import com.renrivio.vpn.ui.components.RenrivioPrimaryButton
import com.renrivio.vpn.ui.components.SectionLabel
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.machineValueStyle
import com.renrivio.vpn.ui.theme.sectionLabelStyle
import kotlinx.coroutines.delay

/**
 * Нижний лист обновления. Показывает версию, размер, changelog и
 * конечный автомат обновления: доступно → загрузка → готово к установке → ошибка.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("MagicNumber")
@Composable
fun UpdateSheet(
    state: UpdateState,
    currentVersion: String,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Берём UpdateInfo из любого «активного» состояния; без него лист не рисуется.
    val info = when (state) {
        is UpdateState.Available -> state.info
        is UpdateState.Downloading -> state.info
        is UpdateState.ReadyToInstall -> state.info
        is UpdateState.Failed -> state.info ?: return
        else -> return
    }
    // With skipPartiallyExpanded the sheet has no half-height stop, so it opens straight to full
    // height and a drag down dismisses it rather than settling halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Антидребезг «Установить»: флаг снимается через 700 мс после нажатия.
    var installing by remember { mutableStateOf(false) }
    // The effect is keyed on installing, so it restarts whenever the flag flips. On true it waits
    // and then resets the flag, and the restart on false does nothing. If the sheet leaves
    // composition during the wait, the coroutine is cancelled and the reset never runs.
    LaunchedEffect(installing) {
        if (installing) {
            delay(700)
            installing = false
        }
    }

    // onDismissRequest fires on a swipe down or a tap outside the sheet. Closing the sheet is left
    // to the caller, which must stop showing it or move the state to one that makes UpdateSheet
    // return early.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = RenrivioTheme.colors.backgroundRaised,
        contentColor = RenrivioTheme.colors.textPrimary,
        dragHandle = ComposableSingletonsUpdateSheet.dragHandle,
    ) {
        // Тело (версия/размер/changelog) скроллится при длинном журнале изменений;
        // действие внизу всегда видно.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = RenrivioMetrics.gutter)
                    .padding(bottom = 20.dp),
        ) {
            // weight(1f, fill = false) lets this column take at most the height left after the
            // action area and footer, while still shrinking to its content when short. Without it,
            // a long changelog would push the buttons below the sheet's bottom edge.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
            SectionLabel("Обновление")
            Spacer(Modifier.height(8.dp))

            Text(
                text = "Версия ${info.versionName}",
                color = RenrivioTheme.colors.textPrimary,
                style = MaterialTheme.typography.headlineSmall,
            )

            Spacer(Modifier.height(6.dp))
            // A size of zero or less counts as unknown. The size segment and its separator are
            // then dropped, so meta shows only the installed-version part, for example
            // "установлена 1.4" instead of "<size>   ·   установлена 1.4".
            val sizeStr = if (info.sizeBytes > 0) TrafficInfo.formatBytes(info.sizeBytes) else null
            val meta =
                buildString {
                    if (sizeStr != null) append(sizeStr).append("   ·   ")
                    append("установлена ").append(currentVersion)
                }
            Text(
                text = meta,
                color = RenrivioTheme.colors.textSecondary,
                style = machineValueStyle.copy(fontSize = 12.sp),
            )

            // An empty changelog adds no top spacer either, so the metadata line sits directly
            // above the action area.
            if (info.changelog.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                info.changelog.forEach { line ->
                    ChangelogLine(line)
                    Spacer(Modifier.height(10.dp))
                }
            }
            } // конец скроллящегося тела

            // При скачивании кнопка «Обновить» неактивна и показывает прогресс загрузки.
            Spacer(Modifier.height(16.dp))

            // A Failed state with null info has already returned at the top, so every Failed
            // branch here has info to show.
            when (state) {
                is UpdateState.Downloading -> {
                    DownloadProgress(state.progress)
                    Spacer(Modifier.height(16.dp))
                    RenrivioPrimaryButton(
                        text = "Обновить",
                        onClick = onDownload,
                        enabled = false,
                        loading = true,
                        loadingText = "Загрузка ${(state.progress * 100).toInt()}%",
                    )
                }

                is UpdateState.ReadyToInstall -> {
                    // Пояснение перед системным диалогом подтверждения.
                    Text(
                        text = "Файл загружен и проверен. Нажмите «Установить» — система попросит подтверждение.",
                        color = RenrivioTheme.colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(16.dp))
                    // The click handler checks installing itself as well as disabling the button.
                    // A second tap that lands before recomposition applies enabled = false still
                    // cannot call onInstall twice within the 700 ms window.
                    RenrivioPrimaryButton(
                        text = "Установить",
                        onClick = {
                            if (!installing) {
                                installing = true
                                onInstall()
                            }
                        },
                        enabled = !installing,
                        loading = installing,
                        loadingText = "Установка…",
                    )
                }

                is UpdateState.Available -> {
                    RenrivioPrimaryButton(text = "Обновить", onClick = onDownload)
                }

                is UpdateState.Failed -> {
                    Text(
                        text = state.message,
                        color = RenrivioTheme.colors.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(12.dp))
                    // A retry reuses onDownload, so the caller's download path must handle
                    // starting again from a failed state.
                    RenrivioPrimaryButton(text = "Скачать заново", onClick = onDownload)
                }

                else -> { /* Сюда не доходим: такие состояния отсеяны выше */ }
            }

            // This footer sits outside the when, so it appears under every state variant.
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Обновление подписано тем же ключом, что и текущая версия.",
                color = RenrivioTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun ChangelogLine(text: String) {
    // Row aligns children to the top by default. The 8 dp top padding on the dash places it beside
    // the first text line, and it stays there when a long entry wraps.
    Row(modifier = Modifier.fillMaxWidth()) {
        // Короткое тире-маркер цветом акцента.
        Box(
            modifier =
                Modifier
                    .padding(top = 8.dp)
                    .width(10.dp)
                    .height(1.dp)
                    .background(RenrivioTheme.colors.accent.copy(alpha = 0.7f)),
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = text,
            color = RenrivioTheme.colors.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun DownloadProgress(progress: Float) {
    // The float is scaled, truncated and then clamped, so 1.2 shows 100% and -0.1 gives -10 and
    // shows 0%.
    val pct = (progress * 100).toInt().coerceIn(0, 100)
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "ЗАГРУЗКА",
                color = RenrivioTheme.colors.textSecondary,
                style = sectionLabelStyle,
            )
            Text(
                text = "$pct%",
                color = RenrivioTheme.colors.accent,
                style = machineValueStyle,
            )
        }
        Spacer(Modifier.height(10.dp))
        // The indicator takes a lambda, and remember keyed on progress builds a new lambda only
        // when the value changes. Clamping inside it keeps the bar within 0 to 1 even if the state
        // reports a value outside that range.
        LinearProgressIndicator(
            // Лямбда прогресса запоминается до смены `progress`.
            progress = remember<() -> Float>(progress) { { progress.coerceIn(0f, 1f) } },
            modifier = Modifier.fillMaxWidth().height(3.dp),
            color = RenrivioTheme.colors.accent,
            trackColor = RenrivioTheme.colors.border,
        )
    }
}
