package com.renrivio.vpn.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.vpn.data.update.UpdateRepository
import com.renrivio.vpn.data.update.UpdateState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Exposes [UpdateRepository] to the UI.
 */
@HiltViewModel
class AppUpdateViewModel @Inject constructor(
    private val updates: UpdateRepository,
) : ViewModel() {
    /**
     * Shares the repository's flow, so every collector sees the same update state.
     */
    val state: StateFlow<UpdateState> = updates.state
    /**
     * Read once when the ViewModel is built.
     */
    val currentVersion: String = updates.currentVersionName

    /** Checks for an available update when the app comes to the foreground. */
    fun onForeground() {
        // Runs in viewModelScope, so the check is cancelled when the ViewModel is cleared.
        viewModelScope.launch { updates.check() }
    }

    fun download() {
        // Like check, this download is cancelled if the ViewModel is cleared.
        viewModelScope.launch { updates.download() }
    }

    fun install() {
        // Called directly, with no coroutine.
        updates.install()
    }
}
