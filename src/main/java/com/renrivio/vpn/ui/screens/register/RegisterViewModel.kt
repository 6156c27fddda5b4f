/*
 * Drives the invite-based registration form. The invite code is read once from the
 * SavedStateHandle key "code", defaults to empty, and stays fixed. Each field edit clears the
 * shown error. createAccount checks login, then password, then the match, and only when all pass
 * does it call redeemInvite, mapping the Result to registered or an error.
 */
package com.renrivio.vpn.ui.screens.register

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.vpn.data.auth.AuthRepository
import com.renrivio.vpn.data.auth.AuthValidation
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class RegisterViewModel @Inject constructor(
    private val auth: AuthRepository,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    private val code: String = savedStateHandle["code"] ?: ""

    private val _state = MutableStateFlow(RegisterUiState(code = code))
    val state: StateFlow<RegisterUiState> = _state.asStateFlow()

    fun onLoginChange(value: String) { _state.update { it.copy(login = value, error = null) } }
    fun onPasswordChange(value: String) { _state.update { it.copy(password = value, error = null) } }
    fun onConfirmChange(value: String) { _state.update { it.copy(confirmPassword = value, error = null) } }

    fun createAccount() {
        val s = _state.value
        if (s.loading) return
        // The elvis chain stops at the first non-null message, so an invalid login hides any
        // password problem. The mismatch check runs only when both validators return null.
        val error = AuthValidation.loginError(s.login)
            ?: AuthValidation.passwordError(s.password)
            ?: if (s.password != s.confirmPassword) "Пароли не совпадают" else null
        if (error != null) {
            _state.update { it.copy(error = error) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // Sends the login and password captured in s before launch, not any later edits,
            // together with the code fixed at construction.
            auth.redeemInvite(code, s.login, s.password)
                .onSuccess { _state.update { it.copy(loading = false, registered = true) } }
                .onFailure { e ->
                    _state.update {
                        it.copy(loading = false, error = e.message ?: "Не удалось создать аккаунт")
                    }
                }
        }
    }
}
