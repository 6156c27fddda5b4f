package com.renrivio.vpn.ui.screens.logs

import androidx.lifecycle.ViewModel
import com.renrivio.vpn.vpn.VpnLog
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/**
 * Shows the app log's recent lines, oldest first; VpnLog keeps them, so nothing is injected.
 */
@HiltViewModel
class LogsViewModel @Inject constructor() : ViewModel() {
    val lines: StateFlow<List<String>> = VpnLog.lines
}
