/*
 * Click handler that opens the server list by setting showServers to true.
 */
package com.renrivio.vpn.ui.screens.home

import androidx.compose.runtime.MutableState

internal class ShowServersAction(
    private val showServers: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showServers.value = true
    }
}
