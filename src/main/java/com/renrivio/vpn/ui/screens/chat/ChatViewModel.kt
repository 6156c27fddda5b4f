/*
 * Drives the support chat screen through one state flow that the screen observes. On creation it
 * reads the thread id and name from settings, publishes the name, then loads messages. Sending
 * trims the text, requires a non-blank name, marks the state as sending, and reloads messages
 * after success. Until the thread id is loaded, refresh and send silently do nothing.
 */
package com.renrivio.vpn.ui.screens.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.vpn.data.chat.ChatClient
import com.renrivio.vpn.data.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Чат поддержки в приложении.
 *
 * threadId и отображаемое имя берутся из настроек; без имени сообщение не отправляется.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    private val settings: SettingsRepository,
    private val chat: ChatClient,
) : ViewModel() {

    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /**
     * Null until the init coroutine reads it, so early calls to refresh or send are dropped.
     */
    private var threadId: String? = null

    init {
        viewModelScope.launch {
            threadId = settings.chatThreadId()
            val name = settings.chatNameValue()
            _state.update { it.copy(name = name) }
            refresh()
        }
    }

    fun refresh() {
        val id = threadId ?: return
        viewModelScope.launch {
            // Failure keeps any existing error rather than replacing it, and clears loading either
            // way.
            chat.messages(id).onSuccess { list ->
                _state.update { it.copy(loading = false, messages = list, error = null) }
            }.onFailure { e ->
                _state.update { it.copy(loading = false, error = it.error ?: e.message) }
            }
        }
    }

    fun send(text: String) {
        val id = threadId ?: return
        val body = text.trim()
        // Sending is set synchronously below, before the launch, so a quick second call returns
        // here.
        if (body.isEmpty() || _state.value.sending) return
        val name = _state.value.name?.takeIf { it.isNotBlank() }
        if (name == null) {
            _state.update { it.copy(error = "Сначала укажите имя") }
            return
        }
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            chat.send(id, name, body)
                .onSuccess {
                    _state.update { it.copy(sending = false) }
                    // Reloads the thread so the sent message appears in the list.
                    refresh()
                }
                .onFailure { e ->
                    _state.update { it.copy(sending = false, error = e.message ?: "Сообщение не отправлено") }
                }
        }
    }

    fun setName(name: String) {
        viewModelScope.launch {
            settings.setChatName(name)
            // Settings gets the raw text; state keeps it trimmed, capped at 64 characters, and
            // null if blank, which makes send refuse.
            _state.update { it.copy(name = name.trim().takeIf { v -> v.isNotBlank() }?.take(64)) }
        }
    }
}
