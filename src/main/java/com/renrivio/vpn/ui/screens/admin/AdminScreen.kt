/*
 * Renders the admin screen as one scrolling column driven by the view model's state flow. Buttons
 * call the view model's createInvite, loadChats and deleteInvite, and the results come back
 * through state fields (invite, qrBitmap, pending, deleting, threads, errors, deviceHash) that
 * decide which blocks appear. A local pendingDelete holds the invite armed for deletion. Delete
 * rows only set it, and only the confirmation dialog, drawn after the column, calls deleteInvite.
 * Two internal helpers copy text to the clipboard with a toast and open the system share sheet.
 */
package com.renrivio.vpn.ui.screens.admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.vpn.data.auth.Invite
import com.renrivio.vpn.data.chat.ChatThread
import com.renrivio.vpn.ui.components.RenrivioGroup
import com.renrivio.vpn.ui.components.RenrivioOutlineButton
import com.renrivio.vpn.ui.components.RenrivioPrimaryButton
import com.renrivio.vpn.ui.components.RenrivioSection
import com.renrivio.vpn.ui.components.RenrivioTopBar
import com.renrivio.vpn.ui.components.SectionLabel
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.machineValueStyle
import com.renrivio.vpn.ui.theme.sectionLabelStyle

/** Administration screen: invites, pending invites, chats and this device's ID. */
@Composable
fun AdminScreen(
    onOpenThread: (ChatThread) -> Unit,
    onBack: (() -> Unit)? = null,
    viewModel: AdminViewModel = hiltViewModel(),
) {
    // Collection is lifecycle-aware, so updates are only collected while the lifecycle is at least
    // STARTED; each new state recomposes the whole column.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Captured once per composition and passed into the clipboard and share lambdas below, which
    // need a Context but run outside composition.
    val context = LocalContext.current
    // Which pending invite (if any) is awaiting delete confirmation.
    var pendingDelete by remember { mutableStateOf<Invite?>(null) }

    // Modifier order matters: the background is applied before the scroll and fills the screen,
    // while the gutter padding comes after it and scrolls with the content.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(RenrivioTheme.colors.background)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = RenrivioMetrics.gutter),
    ) {
        Spacer(Modifier.height(8.dp))
        // onBack is forwarded as is, including its null default.
        RenrivioTopBar(title = "Администрирование", onBack = onBack)

        Spacer(Modifier.height(20.dp))
        // Always shown; each tap creates a new code.
        RenrivioPrimaryButton(
            text = "Создать код приглашения",
            onClick = viewModel::createInvite,
            enabled = !state.loading,
            loading = state.loading,
            loadingText = "СОЗДАЁМ КОД",
        )

        // The error card appears only while state.error is non-null. It sits directly under the
        // create button, so a failed create reports next to the action that caused it.
        state.error?.let { message ->
            Spacer(Modifier.height(16.dp))
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(
                            RenrivioTheme.colors.error.copy(alpha = 0.10f),
                            RoundedCornerShape(14.dp),
                        ).padding(14.dp),
            ) {
                SectionLabel("Ошибка", color = RenrivioTheme.colors.error)
                Spacer(Modifier.height(6.dp))
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodySmall,
                    color = RenrivioTheme.colors.textPrimary,
                )
            }
        }

        // The invite card needs only state.invite. The QR image inside it also needs qrBitmap, so
        // the code and its buttons can show before, or without, a QR.
        state.invite?.let { invite ->
            Spacer(Modifier.height(20.dp))
            SectionLabel("Код приглашения")
            Spacer(Modifier.height(8.dp))
            RenrivioGroup {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The raw code is shown at a larger machine-style size so it can be read or
                    // typed by hand.
                    Text(
                        text = invite.code,
                        style = machineValueStyle.copy(fontSize = 20.sp),
                        color = RenrivioTheme.colors.textPrimary,
                    )
                    Spacer(Modifier.height(16.dp))
                    // The white box with 12 dp padding gives the QR a fixed light quiet zone,
                    // whatever background the theme colours produce.
                    state.qrBitmap?.let { bitmap ->
                        Box(
                            modifier =
                                Modifier
                                    // Always-white backing behind the QR.
                                    .background(Color.White, RoundedCornerShape(12.dp))
                                    .padding(12.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = "QR-код приглашения",
                                modifier = Modifier.size(220.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // Each button has weight 1f, so the two split the row's width equally with an
                    // 8 dp gap.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        RenrivioOutlineButton(
                            text = "Скопировать код",
                            onClick = { copyToClipboard(context, invite.code) },
                            modifier = Modifier.weight(1f),
                        )
                        RenrivioOutlineButton(
                            text = "Поделиться",
                            onClick = { shareCode(context, invite.code) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        RenrivioSection(title = "Неактивированные приглашения") {
            // An empty pending list shows a placeholder line instead of an empty section.
            if (state.pending.isEmpty()) {
                Text(
                    text = "Нет неактивированных приглашений",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = RenrivioTheme.colors.textSecondary,
                )
            } else {
                // state.deleting is tested by invite id, so several deletions can be in flight and
                // each row tracks only its own. Tapping delete only arms pendingDelete; nothing is
                // deleted until the dialog confirms.
                state.pending.forEach { invite ->
                    PendingInviteRow(
                        invite = invite,
                        deleting = invite.id in state.deleting,
                        onCopy = { copyToClipboard(context, invite.code) },
                        onDelete = { pendingDelete = invite },
                    )
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            SectionLabel("Чаты")
            Spacer(Modifier.weight(1f))
            // The refresh label calls loadChats directly. heightIn with minTouch keeps the tap
            // target tall enough even though the text is small.
            Text(
                text = "ОБНОВИТЬ",
                style = sectionLabelStyle.copy(letterSpacing = 1.2.sp),
                color = RenrivioTheme.colors.accent,
                modifier =
                    Modifier
                        .clickable(onClick = viewModel::loadChats)
                        .heightIn(min = RenrivioMetrics.minTouch)
                        .padding(horizontal = 4.dp, vertical = 14.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        RenrivioGroup {
            when {
                // Branch order decides what shows. The loading note appears only while the list is
                // still empty, so a refresh with 3 loaded threads keeps showing them. An error
                // then wins even over loaded threads, and "no chats" is shown only without loading
                // or error.
                state.threadsLoading && state.threads.isEmpty() ->
                    GroupNote("Загрузка…")
                state.threadsError != null ->
                    GroupNote(state.threadsError ?: "", color = RenrivioTheme.colors.error)
                state.threads.isEmpty() ->
                    GroupNote("Чатов пока нет")
                else ->
                    state.threads.forEach { thread ->
                        ChatRow(thread = thread, onClick = { onOpenThread(thread) })
                    }
            }
        }

        Spacer(Modifier.height(24.dp))
        SectionLabel("Это устройство")
        Spacer(Modifier.height(8.dp))
        RenrivioGroup {
            // The hash text sets no maxLines or overflow, so the full value wraps across lines.
            Column(modifier = Modifier.padding(16.dp)) {
                // Full hash wraps — never clipped, never ellipsized.
                Text(
                    text = state.deviceHash,
                    style = machineValueStyle.copy(fontSize = 12.sp),
                    color = RenrivioTheme.colors.textSecondary,
                )
                Spacer(Modifier.height(14.dp))
                // The device ID goes through the same helper as invite codes, so it gets the same
                // clip label and the same toast text.
                RenrivioOutlineButton(
                    text = "Скопировать ID устройства",
                    onClick = { copyToClipboard(context, state.deviceHash) },
                )
                Spacer(Modifier.height(12.dp))
                // This is only explanatory text; nothing on this screen reads local.properties or
                // checks the device ID.
                Text(
                    text =
                        "Вкладка «Админ» видна только на этом устройстве: его ID прописан в " +
                            "local.properties → renrivio.admin.device при сборке.",
                    style = MaterialTheme.typography.bodySmall,
                    color = RenrivioTheme.colors.textSecondary,
                )
            }
        }
        // Bottom spacer so the last group does not touch the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }

    // Delete confirmation, shown while an invite is armed for deletion; dismiss or cancel just clears it.
    pendingDelete?.let { invite ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteInvite(invite)
                        pendingDelete = null
                    },
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Отмена") }
            },
            title = { Text("Удалить приглашение?") },
            text = {
                Text(
                    "Код ${invite.code} и пользователь ${invite.panelUsername} будут удалены из панели. " +
                        "Действие необратимо.",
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
 * Fills a group with a single padded line for loading, error or empty states. It defaults to
 * secondary text colour, and the error branch passes the error colour.
 */
@Composable
private fun GroupNote(
    text: String,
    color: Color = RenrivioTheme.colors.textSecondary,
) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
        style = MaterialTheme.typography.bodySmall,
        color = color,
    )
}

/**
 * One unactivated invite: its code and panel username on the left, a delete action on the right.
 * Tapping the code copies it. The delete action only arms [onDelete]; the caller confirms.
 */
@Composable
private fun PendingInviteRow(
    invite: Invite,
    deleting: Boolean,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
) {
    // The end padding is smaller than the start padding because the delete label adds its own 10
    // dp of horizontal padding.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .padding(start = 16.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this weighted column is clickable for copying, and it takes all width left of the
        // delete label, so the copy and delete tap areas never overlap.
        Column(modifier = Modifier.weight(1f).clickable(onClick = onCopy)) {
            Text(
                text = invite.code,
                style = machineValueStyle,
                color = RenrivioTheme.colors.textPrimary,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = invite.panelUsername,
                style = MaterialTheme.typography.bodySmall,
                color = RenrivioTheme.colors.textSecondary,
            )
        }
        // The label is disabled while this invite's id is in the deleting set, which blocks a
        // second delete request for the same invite.
        Text(
            // While deleting, the label flips and the action disables.
            text = if (deleting) "УДАЛЯЕМ" else "УДАЛИТЬ",
            style = sectionLabelStyle.copy(letterSpacing = 1.2.sp),
            // Error colour marks the destructive action.
            color = RenrivioTheme.colors.error,
            modifier =
                Modifier
                    .clickable(enabled = !deleting, onClick = onDelete)
                    .heightIn(min = RenrivioMetrics.minTouch)
                    .padding(horizontal = 10.dp, vertical = 14.dp),
        )
    }
}

/** One thread in the list: name, time and last message preview — tap to open. */
@Composable
private fun ChatRow(
    thread: ChatThread,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the whole row, padding included, is the tap area and
    // ripple.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .heightIn(min = 68.dp)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // ifBlank also catches names made only of whitespace; long names are cut to one
                // ellipsized line by the weighted Text.
                Text(
                    text = thread.name.ifBlank { "Без имени" },
                    style = MaterialTheme.typography.titleSmall,
                    color = RenrivioTheme.colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // Assumes an ISO-style "YYYY-MM-DDThh:mm:ss…" string. take(16) keeps
                // "YYYY-MM-DDThh:mm", the replace turns T into a space, and takeLast(5) leaves
                // "hh:mm", so the date is dropped. Strings shorter than 16 characters skip the
                // first cut, and under 5 characters are shown whole.
                Text(
                    // ISO timestamp → `HH:mm`
                    text = thread.lastAt.take(16).replace('T', ' ').takeLast(5),
                    style = machineValueStyle.copy(fontSize = 11.sp),
                    color = RenrivioTheme.colors.textSecondary,
                )
            }
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = thread.lastMessage,
                    style = MaterialTheme.typography.bodySmall,
                    color = RenrivioTheme.colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // This is an exact, case-sensitive match on the author value "user"; any other
                // author shows no marker.
                if (thread.lastAuthor == "user") {
                    Spacer(Modifier.width(8.dp))
                    // Last message came from the user: mark the thread as new.
                    Text(
                        text = "НОВОЕ",
                        style = sectionLabelStyle.copy(letterSpacing = 1.2.sp),
                        color = RenrivioTheme.colors.accent,
                    )
                }
            }
        }
    }
}

/** Clipboard (with a toast so the copy is never silent). */
internal fun copyToClipboard(
    context: Context,
    text: String,
) {
    // Looks the clipboard up as a system service and casts it to ClipboardManager.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip label is always "invite_code", whatever text is copied, the device ID included.
    clipboard.setPrimaryClip(ClipData.newPlainText("invite_code", text))
    // A toast follows every call, so the user always sees confirmation once setPrimaryClip
    // returns.
    Toast.makeText(context, "Код скопирован", Toast.LENGTH_SHORT).show()
}

/** Opens the system share sheet with the bare code. */
internal fun shareCode(
    context: Context,
    code: String,
) {
    // The send intent carries only the bare code as plain text, with no subject or extra message.
    val send =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, code)
        }
    // runCatching swallows any exception thrown when starting the chooser, such as when no
    // activity can be started. In that case nothing is shown to the user.
    runCatching {
        // createChooser always shows the system picker with this title instead of reusing a
        // default share target.
        context.startActivity(Intent.createChooser(send, "Поделиться кодом"))
    }
}
