/*
 * Drives the welcome screen. On creation it marks the state ready if an activation code is saved,
 * or else asks the provisioning repository to restore a profile. createProfile runs provisioning
 * and records either success or the error message, and dismissError clears that message.
 */
package com.renrivio.vpn.ui.screens.welcome

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.vpn.data.repository.ProvisioningRepository
import com.renrivio.vpn.data.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class WelcomeViewModel @Inject constructor(
    private val provisioning: ProvisioningRepository,
    private val settings: SettingsRepository,
) : ViewModel() {

    /**
     * canAutoCreate is read once at construction, and restoring starts true until init settles it.
     */
    private val _state = MutableStateFlow(WelcomeUiState(canAutoCreate = provisioning.canAutoCreate()))
    val state: StateFlow<WelcomeUiState> = _state.asStateFlow()

    init {
        // If an activation code is already stored, the state is ready right away.
        // Otherwise try to restore an existing profile.
        viewModelScope.launch {
            if (!settings.activationCodeValue().isNullOrBlank()) {
                _state.update { it.copy(restoring = false, ready = true) }
                return@launch
            }
            // Reached only when no code is stored; ready follows the restore result, and restoring
            // is cleared either way.
            val restored = provisioning.restoreIfPossible()
            _state.update { it.copy(restoring = false, ready = restored) }
        }
    }

    /** Creates a profile through the provisioning repository unless a request is already running. */
    fun createProfile() {
        // Returns early while a request is marked as working.
        if (_state.value.working) return
        viewModelScope.launch {
            // Clears any message left by a previous failure before the new attempt.
            _state.update { it.copy(working = true, error = null) }
            provisioning.ensureProfile()
                .onSuccess {
                    _state.update { it.copy(working = false, ready = true) }
                }
                .onFailure { e ->
                    _state.update { it.copy(working = false, error = e.message ?: "Не удалось создать профиль") }
                }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }
}
