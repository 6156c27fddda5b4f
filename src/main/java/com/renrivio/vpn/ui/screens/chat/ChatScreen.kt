/*
 * Renders the admin chat screen and chooses between a name prompt and a message thread depending
 * on whether the model's state holds a non-blank name. ChatScreen reads the view model's state,
 * keeps both text drafts in saveable local state, and calls refresh, setName and send on the
 * model. Results come back only through that state. Two effects run alongside composition: a
 * polling loop, and an auto-scroll keyed on the message count. NamePrompt holds no state of its
 * own and gets its text and callbacks from ChatScreen.
 */
package com.renrivio.vpn.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.vpn.ui.components.MessageBubble
import com.renrivio.vpn.ui.components.RenrivioPrimaryButton
import com.renrivio.vpn.ui.components.RenrivioTopBar
import com.renrivio.vpn.ui.components.SectionLabel
import com.renrivio.vpn.ui.components.SendButton
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import kotlinx.coroutines.delay

/**
 * «Чат с администратором». Until a display name (shown to the admin) is saved, the user sees a
 * name prompt; after that a single message thread plus a send bar.
 *
 * While the screen is in composition the model is refreshed every 4 s to pick up new replies.
 */
@Composable
internal fun ChatScreen(
    onBack: () -> Unit,
    viewModel: ChatViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so state updates stop arriving while the screen is below
    // the started state. The polling loop below still calls refresh on its own schedule.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps an unsent message across configuration changes such as rotation.
    // Plain remember would drop the draft when the activity is recreated.
    var draft by rememberSaveable { mutableStateOf("") }
    var nameDraft by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Poll for admin replies while the screen is in composition.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts once and is not restarted by recomposition. The first
        // refresh runs immediately. The loop ends only when the effect leaves composition, which
        // cancels it at the delay.
        while (true) {
            viewModel.refresh()
            delay(4_000)
        }
    }

    // Keep the newest message in view whenever the thread grows.
    LaunchedEffect(state.messages.size) {
        // The effect re-runs only when the count changes, so going from 5 to 6 messages scrolls to
        // index 5. An update that keeps the count the same does not scroll.
        if (state.messages.isNotEmpty()) {
            // The message index equals the list index because the hint item exists only when there
            // are no messages. Scrolling to lastIndex therefore lands on the newest message, not
            // on the trailing spacer.
            listState.animateScrollToItem(state.messages.lastIndex)
        }
    }

    // imePadding on the outer column lifts the send bar above the keyboard. The weighted list then
    // shrinks to fill whatever height is left.
    Column(
        Modifier
            .fillMaxSize()
            .background(RenrivioTheme.colors.background)
            .imePadding()
            .padding(horizontal = RenrivioMetrics.gutter),
    ) {
        Spacer(Modifier.height(8.dp))
        RenrivioTopBar(title = "Чат с администратором", onBack = onBack)
        Spacer(Modifier.height(12.dp))

        // A null, empty or whitespace-only name all show the prompt. The thread appears only once
        // the model's state reports a non-blank name.
        if (state.name.isNullOrBlank()) {
            // First entry: collect the display name before any messaging.
            Spacer(Modifier.height(4.dp))
            NamePrompt(
                value = nameDraft,
                onChange = { nameDraft = it },
                onSave = { viewModel.setName(nameDraft) },
            )
        } else {
            // ── Messages ───────────────────────────────────────────
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Checking loading keeps the empty-chat hint from flashing before the first load
                // has finished.
                if (!state.loading && state.messages.isEmpty()) {
                    item(content = ComposableSingletonsChatScreen.emptyChatHint)
                }
                items(state.messages, key = { it.id }) { message ->
                    MessageBubble(body = message.body, createdAt = message.createdAt, mine = !message.fromAdmin)
                }
                // This item is appended after the messages, so the last message is never the final
                // list item.
                item(content = ComposableSingletonsChatScreen.listEndSpacer)
            }

            // When the state carries an error, it is shown between the thread and the send bar. It
            // disappears as soon as the state's error is null again.
            state.error?.let {
                Text(
                    it,
                    color = RenrivioTheme.colors.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // Bottom alignment keeps the send button level with the field's lower edge as the
            // field grows to four lines.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it.take(2000) },
                    modifier = Modifier.weight(1f),
                    placeholder = ComposableSingletonsChatScreen.messagePlaceholder,
                    maxLines = 4,
                    shape = RoundedCornerShape(16.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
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
                // The draft is cleared as soon as it is handed to send, without waiting for the
                // result. Disabling the button while sending prevents a second tap from starting
                // another send during that time.
                SendButton(
                    enabled = !state.sending && draft.isNotBlank(),
                    onClick = {
                        viewModel.send(draft)
                        draft = ""
                    },
                )
            }
        }
    }
}

/** First-entry prompt: asks for the display name the admin will see on this chat. */
@Composable
private fun NamePrompt(value: String, onChange: (String) -> Unit, onSave: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(RenrivioTheme.colors.surface, RoundedCornerShape(12.dp))
            .border(1.dp, RenrivioTheme.colors.border, RoundedCornerShape(12.dp))
            .padding(14.dp),
    ) {
        SectionLabel("Как вас представить")
        Spacer(Modifier.height(6.dp))
        Text(
            "Имя увидит администратор — по нему он отличает один чат от другого. " +
                "Пока имя не сохранено, отправить сообщение нельзя.",
            style = MaterialTheme.typography.bodySmall,
            color = RenrivioTheme.colors.textSecondary,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = value,
            onValueChange = { onChange(it.take(64)) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = ComposableSingletonsChatScreen.namePlaceholder,
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = RenrivioTheme.colors.textPrimary,
                unfocusedTextColor = RenrivioTheme.colors.textPrimary,
                focusedContainerColor = RenrivioTheme.colors.surface,
                unfocusedContainerColor = RenrivioTheme.colors.surface,
                cursorColor = RenrivioTheme.colors.accent,
                focusedBorderColor = RenrivioTheme.colors.accent,
                unfocusedBorderColor = RenrivioTheme.colors.controlOutline,
            ),
        )
        Spacer(Modifier.height(10.dp))
        // Enabled only for non-blank input, so onSave never fires with an empty or whitespace-only
        // name.
        RenrivioPrimaryButton(text = "Сохранить", onClick = onSave, enabled = value.isNotBlank())
    }
}
