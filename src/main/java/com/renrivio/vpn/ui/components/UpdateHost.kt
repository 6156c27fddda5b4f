/*
 * Turns an UpdateState into two pieces of UI: a one-line strip that shows while an update is
 * known, and the UpdateSheet dialog. Two saveable flags drive both: showSheet says whether the
 * sheet is open, and installPending hides the strip. The strip click and a ReadyToInstall state
 * open the sheet. The sheet's install callback hides both views before handing control to the
 * caller. Resuming the activity or reaching Failed brings the strip back.
 */
package com.renrivio.vpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.renrivio.vpn.data.update.UpdateState
import com.renrivio.vpn.ui.screens.update.UpdateSheet
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.sectionLabelStyle

/**
 * Renders the update UI: a compact strip for a known update and the update
 * sheet, which opens from the strip or once the update is ready to install.
 */
@Composable
fun UpdateHost(
    state: UpdateState,
    currentVersion: String,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    modifier: Modifier = Modifier,
    showStrip: Boolean = true,
) {
    // Saveable, so an open sheet stays open across configuration changes.
    var showSheet by rememberSaveable { mutableStateOf(false) }
    // Set only by the sheet's install action and cleared by the two effects below, so the strip is
    // never hidden for long.
    var installPending by rememberSaveable { mutableStateOf(false) }

    // The strip stays hidden after install is started; it returns when the
    // activity resumes or the update fails.
    LaunchedEffect(state) {
        // The effect reruns only when state changes. So after the user dismisses the sheet, the
        // same ReadyToInstall state does not reopen it.
        if (state is UpdateState.ReadyToInstall) showSheet = true
        if (state is UpdateState.Failed) installPending = false
    }
    // Any resume clears the flag, whether or not the install went through. If the update is still
    // known, the strip shows again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        installPending = false
    }

    // Only these four states carry info; any other state yields null, which suppresses the strip.
    val info = when (state) {
        is UpdateState.Available -> state.info
        is UpdateState.Downloading -> state.info
        is UpdateState.ReadyToInstall -> state.info
        is UpdateState.Failed -> state.info
        else -> null
    }

    if (showStrip && info != null && !installPending) {
        val title = when (state) {
            // Mandatory updates say "required", others "available".
            is UpdateState.Available -> {
                // Only the Available state distinguishes mandatory updates; the other states use
                // fixed wording.
                val intro = if (state.mandatory) "Требуется версия" else "Доступна версия"
                "$intro ${info.versionName}"
            }

            is UpdateState.Downloading -> "Загрузка ${info.versionName}"
            is UpdateState.ReadyToInstall -> "Версия ${info.versionName} загружена"
            is UpdateState.Failed -> "Обновление не загрузилось"
            else -> "Обновление"
        }
        // Progress is treated as a fraction. For example, 0.374 becomes 37.4, which toInt
        // truncates to "37%".
        val action = when (state) {
            is UpdateState.ReadyToInstall -> "УСТАНОВИТЬ"
            is UpdateState.Failed -> "ПОВТОРИТЬ"
            is UpdateState.Downloading -> "${(state.progress * 100).toInt()}%"
            else -> "ОБНОВИТЬ"
        }
        // The caller's modifier applies only to the strip, never to the sheet.
        UpdateStrip(
            title = title,
            action = action,
            onClick = { showSheet = true },
            modifier = modifier,
        )
    }

    if (showSheet) {
        // The flags change before onInstall runs, so the strip and sheet are already hidden when
        // the install starts.
        UpdateSheet(
            state = state,
            currentVersion = currentVersion,
            onDownload = onDownload,
            onInstall = {
                installPending = true
                showSheet = false
                onInstall()
            },
            // Dismissing only hides the sheet; the strip remains.
            onDismiss = { showSheet = false },
        )
    }
}

/**
 * Compact clickable strip with a title and an action label.
 */
@Composable
private fun UpdateStrip(
    title: String,
    action: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is shared by clip and border so the outline follows the clipped rounded corners.
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters here. The outer padding is a margin outside the background. Clickable
    // comes after clip, so the ripple stays rounded. The inner padding follows clickable, so the
    // padded area also responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = RenrivioMetrics.gutter, vertical = 8.dp)
            .clip(shape)
            .background(RenrivioTheme.colors.surface)
            .border(1.dp, RenrivioTheme.colors.accent.copy(alpha = 0.45f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight gives the title all the leftover width, so a long title is ellipsized while the
        // action keeps its full size.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = RenrivioTheme.colors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Keeps a fixed gap between the title and the action even when the title fills its space.
        Spacer(modifier = Modifier.size(12.dp))
        Text(
            text = action,
            color = RenrivioTheme.colors.accent,
            style = sectionLabelStyle.copy(letterSpacing = 1.2.sp),
            maxLines = 1,
        )
    }
}
