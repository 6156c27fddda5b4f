package com.renrivio.vpn.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-wide holder of the current [VpnState], shared by the service, Home and the widget. */
object VpnStateBus {

    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    fun update(state: VpnState) {
        // StateFlow drops a value equal to the current one, so publishing the same state again
        // wakes no collector.
        _state.value = state
    }
}
