package com.renrivio.vpn.ui.screens.routing

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.vpn.data.geo.GeoCatalog
import com.renrivio.vpn.data.model.RouteMatchType
import com.renrivio.vpn.data.model.RouteTarget
import com.renrivio.vpn.data.model.RoutingRule
import com.renrivio.vpn.data.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class RoutingRulesViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settings: SettingsRepository,
) : ViewModel() {

    private val _rules = MutableStateFlow<List<RoutingRule>>(emptyList())
    val rules: StateFlow<List<RoutingRule>> = _rules.asStateFlow()

    // Panel-imposed rules and the ones the geo catalog drops because this
    // build can't honour them.
    private val _panelRules = MutableStateFlow<List<RoutingRule>>(emptyList())
    val panelRules: StateFlow<List<RoutingRule>> = _panelRules.asStateFlow()

    private val _unsupportedPanelRules = MutableStateFlow<List<RoutingRule>>(emptyList())
    val unsupportedPanelRules: StateFlow<List<RoutingRule>> = _unsupportedPanelRules.asStateFlow()

    /** False while the stored user rules are unread, so no edit can write over them. */
    private var rulesLoaded = false

    init {
        viewModelScope.launch {
            // Each load falls back to an empty list on failure, so the screen still opens. A
            // failed user-rule read starts the editor empty, and its edits are then not stored, so
            // they never write over the stored rules.
            _rules.value = runCatching { settings.routingRulesValue() }
                .onSuccess { rulesLoaded = true }.getOrElse { emptyList() }
            val panel = runCatching { settings.panelRoutingRulesValue() }.getOrElse { emptyList() }
            _panelRules.value = panel
            // Which panel rules this build can't honour - resolved once, not
            // on every recomposition.
            _unsupportedPanelRules.value =
                runCatching { GeoCatalog.resolve(context, panel) }.getOrNull()?.dropped.orEmpty()
        }
    }

    fun add(type: RouteMatchType, value: String, target: RouteTarget) {
        // PRIVATE rules carry no value, so any typed text is discarded. Other types are trimmed,
        // and a blank result adds nothing.
        val cleaned = if (type == RouteMatchType.PRIVATE) "" else value.trim()
        if (type != RouteMatchType.PRIVATE && cleaned.isEmpty()) return
        // A random UUID id lets duplicates with the same type, value and target be removed one at
        // a time.
        val rule = RoutingRule(
            id = UUID.randomUUID().toString(),
            type = type,
            value = cleaned,
            target = target,
        )
        persist(_rules.value + rule)
    }

    fun remove(id: String) {
        persist(_rules.value.filterNot { it.id == id })
    }

    private fun persist(rules: List<RoutingRule>) {
        _rules.value = rules
        // The in-memory list updates first so the UI reflects the change at once. The write runs
        // separately, and a failed write leaves the stored rules behind what is shown.
        if (rulesLoaded) viewModelScope.launch { settings.setRoutingRules(rules) }
    }
}
