/*
 * Holds the support link and the password-change dialog state. The support URL comes from
 * SettingsRepository as a StateFlow that starts as null and keeps collecting for five seconds
 * after the last subscriber leaves. Opening or dismissing the dialog replaces its state wholesale.
 * changePassword checks the input locally before it calls AuthRepository, then turns the Result
 * into a done state or an error message.
 */
package com.renrivio.vpn.ui.screens.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.vpn.data.auth.AuthRepository
import com.renrivio.vpn.data.auth.AuthValidation
import com.renrivio.vpn.data.repository.SettingsRepository
import com.renrivio.vpn.ui.components.PasswordChangeState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class MoreViewModel @Inject constructor(
    private val settings: SettingsRepository,
    private val auth: AuthRepository,
) : ViewModel() {

    /**
     * Null means no value has arrived from settings yet, so the UI must handle a missing link.
     */
    val supportUrl: StateFlow<String?> =
        settings.supportUrl
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _password = MutableStateFlow(PasswordChangeState())
    val password: StateFlow<PasswordChangeState> = _password.asStateFlow()

    fun openPasswordDialog() { _password.value = PasswordChangeState(visible = true) }
    fun dismissPasswordDialog() { _password.value = PasswordChangeState() }

    fun changePassword(current: String, new: String, repeat: String) {
        val s = _password.value
        // Calls are ignored while a request is in progress. The mismatch check runs before the
        // length check, so only one error shows at a time.
        if (s.loading) return
        when {
            new != repeat ->
                _password.value = s.copy(error = "Пароли не совпадают")
            new.length < AuthValidation.MIN_PASSWORD_LENGTH ->
                _password.value = s.copy(error = "Пароль короче 8 символов")
            else -> viewModelScope.launch {
                _password.value = s.copy(loading = true, error = null)
                // On success the state is rebuilt rather than copied, which clears any error and
                // keeps the dialog open with done set. On failure the current value is copied, so
                // loading drops while visibility stays.
                auth.changePassword(current, new)
                    .onSuccess { _password.value = PasswordChangeState(visible = true, done = true) }
                    .onFailure { e ->
                        _password.value = _password.value.copy(
                            loading = false,
                            error = e.message ?: "Не удалось сменить пароль",
                        )
                    }
            }
        }
    }
}
