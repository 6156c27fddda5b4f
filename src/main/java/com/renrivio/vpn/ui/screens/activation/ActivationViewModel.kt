/*
 * Drives the device activation screen by keeping the typed key and its loading, error and
 * activated flags in one state flow that the screen observes. Unless the "force" navigation
 * argument is true, startup reads the stored key once and, if it is not blank, shows the screen as
 * already activated. activate() trims the key and rejects a blank one. Otherwise it reads the
 * panel URL and loads the subscription. On success it stores the key and clears the saved username
 * and subscription URL.
 */
package com.renrivio.vpn.ui.screens.activation

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.vpn.data.repository.SettingsRepository
import com.renrivio.vpn.data.repository.SubscriptionRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class ActivationViewModel @Inject constructor(
    private val settings: SettingsRepository,
    private val subscriptions: SubscriptionRepository,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    // Аргумент навигации "force": не подставлять сохранённый ключ.
    private val forceKeyEntry: Boolean = savedStateHandle.get<Boolean>("force") ?: false

    /**
     * Only this class writes the state. Screens read it through the read-only view below.
     */
    private val _state = MutableStateFlow(ActivationUiState())
    val state: StateFlow<ActivationUiState> = _state.asStateFlow()

    init {
        if (!forceKeyEntry) {
            viewModelScope.launch {
                // first() takes the stored value once and does not follow later changes.
                val saved = settings.activationCode.first()
                if (!saved.isNullOrBlank()) {
                    // A fresh state replaces any typing done before the stored key loads, and activated
                    // set to true means the key needs no new check.
                    _state.value = ActivationUiState(code = saved, activated = true)
                }
            }
        }
    }

    fun onCodeChange(value: String) {
        // Editing clears any earlier error, so an old message does not stay under new input.
        _state.value = _state.value.copy(code = value, error = null)
    }

    fun activate() {
        val current = _state.value
        // Trimming makes a key of only spaces, such as "  ", count as empty. It also means the key
        // sent and stored has no surrounding spaces.
        val code = current.code.trim()
        if (code.isEmpty()) {
            _state.value = current.copy(error = "Введите ключ активации")
            return
        }
        viewModelScope.launch {
            // Clearing the error here hides the message from an earlier failed attempt while the
            // request runs.
            _state.value = current.copy(loading = true, error = null)
            val url = settings.panelUrl.first()
            subscriptions.load(code, url)
                .onSuccess {
                    settings.setActivationCode(code)
                    // чистим прежний вход
                    settings.setUsername(null)
                    settings.setSubscriptionUrl(null)
                    // This reads the latest state rather than the snapshot, so it clears the
                    // loading flag that was set above.
                    _state.value = _state.value.copy(loading = false, activated = true)
                }
                .onFailure {
                    // Falls back to a fixed message when the failure carries none.
                    _state.value = _state.value.copy(
                        loading = false,
                        error = it.message ?: "Не удалось активировать устройство",
                    )
                }
        }
    }
}
