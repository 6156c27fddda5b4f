/*
 * Keeps the routing screen's state in a StateFlow and persists each change through
 * SettingsRepository. On creation, it loads the saved split-tunnel mode and package set plus the
 * installed apps, then publishes them in one update. Each user action updates the state right away
 * and then launches a coroutine that writes the same value to settings.
 */
package com.renrivio.vpn.ui.screens.routing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.vpn.data.apps.InstalledAppsProvider
import com.renrivio.vpn.data.model.RouteMode
import com.renrivio.vpn.data.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class RoutingViewModel @Inject constructor(
    private val settings: SettingsRepository,
    private val installedApps: InstalledAppsProvider,
) : ViewModel() {

    /**
     * Only this class writes the state; the UI reads it through the read-only state flow.
     */
    private val _state = MutableStateFlow(RoutingUiState())
    val state: StateFlow<RoutingUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val splitTunnel = settings.splitTunnelValue()
            val apps = installedApps.load()
            // Until this runs, loading keeps its default and apps, mode and selection are not
            // yet loaded.
            _state.update { it.copy(loading = false, apps = apps, mode = splitTunnel.mode, selected = splitTunnel.packages) }
        }
    }

    fun onQueryChange(query: String) = _state.update { it.copy(query = query) }

    fun setMode(mode: RouteMode) {
        // Selecting the current mode again writes nothing to settings.
        if (_state.value.mode == mode) return
        _state.update { it.copy(mode = mode) }
        viewModelScope.launch { settings.setSplitTunnelMode(mode) }
    }

    fun toggle(packageName: String) {
        val current = _state.value.selected
        // The new set is computed from the current selection and saved whole: with {a}, toggling a
        // gives {} and toggling b gives {a, b}.
        val next = if (packageName in current) current - packageName else current + packageName
        _state.update { it.copy(selected = next) }
        viewModelScope.launch { settings.setSplitTunnelPackages(next) }
    }

    fun clearSelection() {
        // The empty set is written even when nothing was selected.
        _state.update { it.copy(selected = emptySet()) }
        viewModelScope.launch { settings.setSplitTunnelPackages(emptySet()) }
    }

    /** Когда выбраны все пакеты группы — снять, иначе добавить все. */
    fun togglePackages(packages: Set<String>) {
        // An empty group selects nothing, so no write is made.
        if (packages.isEmpty()) return
        val current = _state.value.selected
        // With {a} selected, the group {a, b} is added to give {a, b}; toggling it again removes
        // both to give {}.
        val next = if (current.containsAll(packages)) current - packages else current + packages
        // An unchanged set skips both the state update and the write.
        if (next == current) return
        _state.update { it.copy(selected = next) }
        viewModelScope.launch { settings.setSplitTunnelPackages(next) }
    }
}
