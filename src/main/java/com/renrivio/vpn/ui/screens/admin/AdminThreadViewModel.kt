package com.renrivio.vpn.ui.screens.admin

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.vpn.data.chat.ChatClient
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AdminThreadViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val chat: ChatClient,
) : ViewModel() {

    private val threadId: String = savedState["threadId"] ?: ""

    private val _state = MutableStateFlow(AdminThreadUiState(name = savedState["name"] ?: ""))
    val state: StateFlow<AdminThreadUiState> = _state.asStateFlow()

    /** The last reply's failure, kept on screen through later polls until the next reply. */
    private var replyError: String? = null

    /**
     * Does nothing when no thread id was passed. A failed load keeps any error already shown
     * rather than replacing it with the new message; a good one leaves only a failed reply's.
     */
    fun refresh() {
        if (threadId.isBlank()) return
        viewModelScope.launch {
            chat.messages(threadId)
                .onSuccess { list -> _state.update { it.copy(loading = false, messages = list, error = replyError) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = it.error ?: e.message) } }
        }
    }

    fun reply(text: String) {
        // Whitespace-only text is dropped, and a second reply is ignored while one is in flight,
        // so repeated taps send only once.
        val body = text.trim(); if (body.isEmpty() || _state.value.sending) return
        replyError = null
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            // On success the thread is reloaded so the sent reply appears; on failure a fallback
            // text is used when the exception has no message.
            chat.reply(threadId, body)
                .onSuccess { _state.update { it.copy(sending = false) }; refresh() }
                .onFailure { e ->
                    replyError = e.message ?: "Ответ не отправлен"
                    _state.update { it.copy(sending = false, error = replyError) }
                }
        }
    }
}
