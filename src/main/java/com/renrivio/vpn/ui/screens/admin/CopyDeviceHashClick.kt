/*
 * Click callback that copies the device hash to the clipboard, reading the state at click time.
 */
package com.renrivio.vpn.ui.screens.admin

import android.content.Context
import androidx.compose.runtime.State

internal class CopyDeviceHashClick(
    private val context: Context,
    private val state: State<AdminUiState>,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard(context, state.value.deviceHash)
    }
}
