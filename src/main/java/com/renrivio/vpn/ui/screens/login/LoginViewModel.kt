package com.renrivio.vpn.ui.screens.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.vpn.data.auth.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val auth: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    fun onLoginChange(value: String) { _state.update { it.copy(login = value, error = null) } }
    fun onPasswordChange(value: String) { _state.update { it.copy(password = value, error = null) } }

    fun signIn() {
        val s = _state.value
        // A second tap while a sign-in is running does nothing.
        if (s.loading) return
        val login = s.login.trim()
        if (login.isEmpty() || s.password.isEmpty()) {
            _state.update { it.copy(error = "Введите логин и пароль") }
            return
        }
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            auth.signIn(login, s.password)
                .onSuccess { _state.update { it.copy(loading = false, signedIn = true) } }
                .onFailure { e ->
                    _state.update { it.copy(loading = false, error = e.message ?: "Не удалось войти") }
                }
        }
    }
}
