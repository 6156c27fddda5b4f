/*
 * Exposes settings and update state to the settings screen as StateFlows that stay shared while
 * collected and for five seconds after the last collector leaves. Update checks, downloads, theme
 * changes and profile clearing run in viewModelScope, while installUpdate calls the repository
 * directly. The split-tunnel config is turned into a Russian summary whose noun agrees with the
 * package count through appsWord.
 */
package com.renrivio.vpn.ui.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.vpn.data.model.RouteMode
import com.renrivio.vpn.data.model.ThemeMode
import com.renrivio.vpn.data.repository.SettingsRepository
import com.renrivio.vpn.data.update.UpdateRepository
import com.renrivio.vpn.data.update.UpdateState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val settings: SettingsRepository,
    private val updates: UpdateRepository
) : ViewModel() {

    val updateState: StateFlow<UpdateState> = updates.state

    val currentVersionName: String = updates.currentVersionName

    fun checkForUpdates() {
        viewModelScope.launch { updates.check(true) }
    }

    fun downloadUpdate() {
        viewModelScope.launch { updates.download() }
    }

    fun installUpdate() {
        updates.install()
    }

    /**
     * Collectors see null until the repository emits its first value.
     */
    val activationCode = settings.activationCode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val username = settings.username
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val login = settings.login
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * An empty package list in either mode gives a fixed phrase rather than a zero count;
     * ALL_EXCEPT_SELECTED with 3 packages gives "Все, кроме 3 приложения".
     */
    val routingSummary = settings.splitTunnel.map { cfg ->
        when (cfg.mode) {
            RouteMode.ALL_EXCEPT_SELECTED ->
                if (cfg.packages.isEmpty()) "Все приложения"
                else "Все, кроме ${cfg.packages.size} ${appsWord(cfg.packages.size)}"
            RouteMode.ONLY_SELECTED ->
                if (cfg.packages.isEmpty()) "Ничего не выбрано"
                else "Только ${cfg.packages.size} ${appsWord(cfg.packages.size)}"
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "Все приложения")

    val themeMode = settings.themeMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ThemeMode.SYSTEM)

    val supportUrl = settings.supportUrl
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch { settings.setThemeMode(mode) }
    }

    fun clearProfile(onDone: () -> Unit) {
        viewModelScope.launch {
            settings.clearProfile()
            // Runs only after clearProfile returns; if clearProfile throws, onDone is skipped.
            onDone()
        }
    }
}

// Russian plural form of "app" for the given count.
internal fun appsWord(n: Int): String {
    // Checking mod100 sends 11–14 to the else branch despite their last digit: 21 gives
    // "приложение", 11 gives "приложений", 23 gives "приложения", 13 gives "приложений".
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        mod10 == 1 && mod100 != 11 -> "приложение"
        mod10 in 2..4 && mod100 !in 12..14 -> "приложения"
        else -> "приложений"
    }
}
