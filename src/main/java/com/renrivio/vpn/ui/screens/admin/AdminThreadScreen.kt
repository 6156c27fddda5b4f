/*
 * Shows an admin's chat thread with one user: a header with the user's name and message count, a
 * scrolling list of messages, and a reply box. State comes from AdminThreadViewModel's state flow.
 * The screen drives the view model in two ways: a timed loop that calls refresh, and a call to
 * reply when the send button is pressed. The draft text is kept in this composable, not in the
 * view model, and is cleared as soon as reply is called.
 */
package com.renrivio.vpn.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.vpn.ui.components.MessageBubble
import com.renrivio.vpn.ui.components.SendButton
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import kotlinx.coroutines.delay

@Composable
fun AdminThreadScreen(
    onBack: () -> Unit,
    viewModel: AdminThreadViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // updates pause while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps a half-typed reply across configuration changes such as rotation.
    var draft by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Poll the thread every 5 seconds while the screen is shown.
    LaunchedEffect(Unit) {
        // The loop never exits by itself; it ends only when the effect's coroutine is cancelled
        // because the screen leaves composition. The first refresh runs immediately on entry,
        // before any delay.
        while (true) {
            viewModel.refresh()
            delay(5_000)
        }
    }
    // Keyed on the message count, so a poll that only edits existing messages does not scroll. A
    // growing list animates to the newest message, one item past its list index for the leading
    // spacer. For example, going from 3 to 4 messages scrolls to item 4.
    LaunchedEffect(state.messages.size) {
        if (state.messages.isNotEmpty()) listState.animateScrollToItem(state.messages.size)
    }

    Column(
        Modifier.fillMaxSize().background(RenrivioTheme.colors.background).imePadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The string is the icon's content description for accessibility services.
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Назад") }
            Column(Modifier.weight(1f)) {
                // A blank name falls back to placeholder text, and the title is kept to one
                // ellipsized line so a long name cannot grow the 56dp header.
                Text(
                    state.name.ifBlank { "Без имени" },
                    color = RenrivioTheme.colors.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Once messages exist, the subtitle shows their count, so 12 messages read "12
                // сообщ.".
                Text(
                    if (state.messages.isEmpty()) "Переписка с пользователем" else "${state.messages.size} сообщ.",
                    color = RenrivioTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = RenrivioMetrics.gutter),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // This spacer is item 0, which is why the scroll effect targets messages.size to reach
            // the last message; removing it would move that target one item too far.
            item { Spacer(Modifier.height(4.dp)) }
            // The loading text appears only when there is nothing else to show, so background
            // polls over an existing thread do not flash it.
            if (state.loading && state.messages.isEmpty()) {
                item {
                    Text(
                        "Загружаем переписку…",
                        color = RenrivioTheme.colors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Keying by id keeps each bubble's identity across polls; ids must be unique, because
            // LazyColumn rejects duplicate keys. Messages with fromAdmin set are drawn as the
            // viewer's own.
            items(state.messages, key = { it.id }) { m ->
                MessageBubble(body = m.body, createdAt = m.createdAt, mine = m.fromAdmin)
            }
            item { Spacer(Modifier.height(8.dp)) }
        }

        // Any error from the view model appears just above the input row and disappears once
        // state.error is null.
        state.error?.let {
            Text(it, Modifier.padding(horizontal = RenrivioMetrics.gutter, vertical = 4.dp),
                color = RenrivioTheme.colors.error, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = RenrivioMetrics.gutter, vertical = 10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it.take(2000) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Ответ пользователю") },
                maxLines = 4,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = RenrivioTheme.colors.textPrimary,
                    unfocusedTextColor = RenrivioTheme.colors.textPrimary,
                    focusedContainerColor = RenrivioTheme.colors.surface,
                    unfocusedContainerColor = RenrivioTheme.colors.surface,
                    cursorColor = RenrivioTheme.colors.accent,
                    focusedBorderColor = RenrivioTheme.colors.accent,
                    unfocusedBorderColor = RenrivioTheme.colors.border,
                ),
            )
            Spacer(Modifier.size(8.dp))
            // Sending needs a draft with some non-whitespace text and no send in progress. reply
            // receives the current draft before it is cleared, and the clear happens whether or
            // not the send later succeeds.
            SendButton(enabled = !state.sending && draft.isNotBlank(), onClick = {
                viewModel.reply(draft); draft = ""
            })
        }
    }
}
